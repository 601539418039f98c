/*
 * Contract for checking whether a numbered feature is supported and for reading the subscribed
 * edition.
 */
package app.project;

public interface EditionChecker {
	
	boolean isSupported(int feature);
	
	Integer getSubscribeEdition();

}
