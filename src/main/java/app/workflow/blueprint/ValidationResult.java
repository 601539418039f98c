/*
 * Collects validation errors and warnings in the order they are added. hasErrors looks only at
 * errors, so warnings alone leave it false. Each getter returns a new array, so changing that
 * array leaves the stored collections as they are.
 */
package app.workflow.blueprint;

import java.util.ArrayList;
import java.util.Collection;

public class ValidationResult {

	private Collection<ValidationError> errors = new ArrayList<ValidationError>();
	private Collection<ValidationWarning> warnings = new ArrayList<ValidationWarning>();
	
	public boolean hasErrors() {
		return errors.size() > 0;
	}

	public void addError(ValidationError error) {
		errors.add(error);
	}
	
	public void addWarning(ValidationWarning warning) {
		warnings.add(warning);
	}
	
	public ValidationError[] getErrors() {
		return errors.toArray(new ValidationError[errors.size()]);
	}
	
	public ValidationWarning[] getWarnings() {
		return warnings.toArray(new ValidationWarning[warnings.size()]);
	}
}
