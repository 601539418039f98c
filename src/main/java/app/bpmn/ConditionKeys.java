/*
 * Defines string keys for a default marker and a condition expression.
 */
package app.bpmn;

public class ConditionKeys {
	public static final String DEFAULT = "default";
	public static final String CONDITION_EXPRESSION = "conditionExpression";
}
