package com.vp.vpserver.server.model;

/**
 * A step of a user story's confirmation (UxUserStoryConfirmation.steps): what is done and the
 * result expected.
 */
public class UxUserStoryConfirmationStep {

	private String step;
	private String expectedResult;

	public String getStep() {
		return step;
	}

	public void setStep(String value) {
		this.step = value;
	}

	public String getExpectedResult() {
		return expectedResult;
	}

	public void setExpectedResult(String value) {
		this.expectedResult = value;
	}
}
