package common.licensing;

/**
 * Told by a floating-licence client about what happens to the licence it holds.
 */
public interface LicenseCallback {

	/** A licence event of the client, such as a lost connection to the server. */
	void onEvent(int event);

	/** The product the licence is for. */
	String getProductName();
}
