/*
 * Defines the string key under which a name is stored.
 */
package app.bpmn;

public class NameKeys {
	public static final String NAME = "name";
}
