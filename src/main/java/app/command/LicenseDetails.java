/*
 * Carries the fields of a product licence and decides whether it is still usable. The fields
 * travel either as Gson JSON under the annotated keys or as positional lines through LicenseCodec.
 * isValid compares the expiry with the current clock and the version with
 * VersionConstants.VERSION.
 */
package app.command;

import com.google.gson.annotations.SerializedName;

import common.util.Collator;
import common.version.VersionConstants;

public class LicenseDetails {
    /**
     * Defaults to u, the same value LicenseCodec.decodeDetails uses when the encoded text has no
     * series line.
     */
    @SerializedName("series")
    private char series = 'u';
    @SerializedName("edition")
    private int edition;
    @SerializedName("version")
    private String version;
    @SerializedName("type")
    private int type;
    @SerializedName("userName")
    private String userName;
    @SerializedName("email")
    private String email;
    /**
     * Gson reads and writes this value under the key activiationCode, not the field name, so both
     * writer and reader must use that spelling.
     */
    @SerializedName("activiationCode")
    private String activationCode;
    @SerializedName("serialNumber")
    private String serialNumber;
    @SerializedName("floatingHost")
    private String floatingHost;
    @SerializedName("floatingAccessCode")
    private String floatingAccessCode;
    /**
     * Milliseconds, compared with System.currentTimeMillis in isValid; the default of 0 is already
     * in the past.
     */
    @SerializedName("expiryDate")
    private long expiryDate;

    public char getSeries() {
        return series;
    }

    public void setSeries(char series) {
        this.series = series;
    }

    public int getEdition() {
        return edition;
    }

    public void setEdition(int edition) {
        this.edition = edition;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFloatingHost() {
        return floatingHost;
    }

    public void setFloatingHost(String floatingHost) {
        this.floatingHost = floatingHost;
    }

    public String getFloatingAccessCode() {
        return floatingAccessCode;
    }

    public void setFloatingAccessCode(String floatingAccessCode) {
        this.floatingAccessCode = floatingAccessCode;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Valid only while not expired and while version is not older than
     * VersionConstants.VERSION according to Collator.compare. An expiry equal to the
     * current time still counts as valid.
     */
    public boolean isValid() {
        if (getExpiryDate() < System.currentTimeMillis()) {
            return false;
        }
        if (Collator.compare(getVersion(), VersionConstants.VERSION) < 0) {
            return false;
        }
        return true;
    }
}
