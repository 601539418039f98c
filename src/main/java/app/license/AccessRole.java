package app.license;

/** The definition of an access role */
public class AccessRole {

	/** Constant denoting the right to create a project */
	public static final String CREATE_PROJECT = "Create project";	
	/** Constant denoting the right to update a project */	
	public static final String UPDATE_PROJECT = "Update project";
	/** Constant denoting the right to delete a project */
	public static final String DELETE_PROJECT = "Delete project";
	/** Constant denoting the right to create a user account */
	public static final String CREATE_USER    = "Create user";
	/** Constant denoting the right to update a user account */
	public static final String UPDATE_USER    = "Update user";
	/** Constant denoting the right to delete a user account */
	public static final String DELETE_USER    = "Delete user";

	/**
	 * Set only in the constructor; there is no setter.
	 */
	private String name = null;
	private boolean enabled = false;
    
    public boolean isEnabled() {
        return enabled;
    }

	public String getName() {
		return name;
	}
	
	public void setEnabled(boolean v) {
		enabled = v;
	}
	
    /** Creates a new access role with the specified name */
    public AccessRole(String name) {
        // A role created by name alone starts disabled.
        this(name, false);
    }
    
	/** Creates a new access role with the specified name and allow state */	
    public AccessRole(String name, boolean enabled) {
        this.name = name;
        setEnabled(enabled);
    }
	
	/** Returns a copy of this access role */
	public AccessRole copy() {
		// The copy is a separate object, so enabling or disabling it does not affect this role.
		return new AccessRole(getName(), isEnabled());
	}
}
