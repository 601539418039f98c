package app.license;

/**
 * A named license entry with a usage count.
 */
public class LicenseEntry {
    
    // the name of the license entry
    private String name = null;
    
    // the usage count of the license entry
    private int count = -1;
    
    /**
     * Creates a new license entry assigned with the specified name.
     * @param name a name token
     */
    public LicenseEntry(final String name) {
        
        // The count stays -1 until setCount is called.
        this.name = name;
    }
    
    /**
     * Returns the name of the license entry.
     * @return a name token
     */
    public String getName() {
        
        return this.name;
    }
    
    /**
     * Returns the usage count of the item.
     * @return the usage count, -1 if none was assigned
     */
    public int getCount() {
        
        return this.count;
    }
    
    /**
     * Assigns a usage count to the item.
     * @param count the usage count
     */
    public void setCount(final int count) {
        
        // Any value is accepted, including -1, which getCount then reports as unassigned.
        this.count = count;
    }
}
