/*
 * Holds an expiry time and a validity flag, the two values LicenseCodec signs and parses as status
 * text.
 */
package app.command;

public class LicenseStatus {
    private long expiry;
    private boolean valid;

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

}
