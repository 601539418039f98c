/*
 * Defines string keys for the name and value of an entry.
 */
package app.bpmn;

public class ValueKeys {
	public static final String NAME = "name";
	public static final String VALUE = "value";
}
