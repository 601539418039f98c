/*
 * Defines the string key under which a main form entry is stored.
 */
package app.bpmn;

public class MainFormKeys {
	public static final String MAIN_FORM = "mainForm";
}
