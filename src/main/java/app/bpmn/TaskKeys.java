/*
 * Defines string keys for task settings: forms, actions, assignee, due date details and a
 * conditional step. MAIN_FORM and CONDITION_EXPRESSION hold the same values as
 * MainFormKeys.MAIN_FORM and ConditionKeys.CONDITION_EXPRESSION, so either constant finds the same
 * entry.
 */
package app.bpmn;

public class TaskKeys {
	public static final String MAIN_FORM = "mainForm";
	public static final String FORM = "form";
	public static final String MULTIPLE_ACTIONS = "multipleActions";
	public static final String ACTION_VARIABLE = "actionVariable";
	public static final String SIMPLE_ACTIONS = "simpleActions";
	public static final String ADVANCED_ACTIONS = "advancedActions";
	public static final String ASSIGNED_TO = "assignedTo";
	public static final String DUE_DATE = "dueDate";
	public static final String DUE_DATE_VARIABLE = "dueDateVariable";
	public static final String DUE_DATE_DURATION = "dueDateDuration";
	public static final String DUE_DATE_DURATION_UNIT = "dueDateDurationUnit";
	public static final String CONDITIONAL_STEP = "conditionalStep";
	public static final String CONDITION_EXPRESSION = "conditionExpression";
}
