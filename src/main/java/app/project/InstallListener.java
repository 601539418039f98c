/*
 * Declares a single no-argument, no-result callback, installed(), for implementing classes to
 * provide.
 */
package app.project;

public interface InstallListener
{
	public void installed();
}
