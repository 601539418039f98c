package app.workflow.blueprint;

// top-level type for all errors
public interface ValidationError {
}
