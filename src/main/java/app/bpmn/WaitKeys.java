/*
 * Defines the single string key used to look up a wait entry.
 */
package app.bpmn;

public class WaitKeys {
	public static final String WAIT = "wait";
}
