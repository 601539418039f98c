/*
 * Marker type with no members, implemented by the warning classes such as the default-flow
 * warnings.
 */
package app.workflow.blueprint;

public interface ValidationWarning {
}
