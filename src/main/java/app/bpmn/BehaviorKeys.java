/*
 * Defines the single string key used to look up a behavior entry.
 */
package app.bpmn;

public class BehaviorKeys {
	public static final String BEHAVIOR = "behavior";
}
