/*
 * Defines shared string keys for an element's name and its properties.
 */
package app.bpmn;

public class CommonKeys {
	public static final String NAME = "name";
	public static final String PROPERTIES = "properties";
}
