/*
 * License client callback that ignores every event and reports a fixed product name string.
 */
package app.command;

import common.licensing.LicenseCallback;

class LicenseListener implements LicenseCallback
{
	final FloatingLicenseManager owner;

	LicenseListener(FloatingLicenseManager owner)
	{
		this.owner = owner;
	}

	public void onEvent(int event)
	{
	}

	public String getProductName()
	{
		return "VP";
	}
}
