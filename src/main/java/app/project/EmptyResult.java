/*
 * A Result with no payload, where finish only runs the parent's complete step.
 */
package app.project;

public class EmptyResult extends Result {

	public void finish() {
		super.complete();
	}

}
