package com.vp.vpserver.shared.scrum;

/**
 * A user story status of a scrum project: its status id, name, description and colours, and the
 * editing rules of stories in it (all confirmations completed, read only except confirmations, read
 * only).
 */
public class ScUserStoryStatusDTO {

	private short statusId;
	private String name;
	private String description;
	private String fgColor;
	private String bgColor;
	private boolean allConfirmationCompleted;
	private boolean readOnlyExceptConfirmation;
	private boolean readOnly;

	public short getStatusId() {
		return statusId;
	}

	public void setStatusId(short statusId) {
		this.statusId = statusId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFgColor() {
		return fgColor;
	}

	public void setFgColor(String fgColor) {
		this.fgColor = fgColor;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public boolean isAllConfirmationCompleted() {
		return allConfirmationCompleted;
	}

	public void setAllConfirmationCompleted(boolean allConfirmationCompleted) {
		this.allConfirmationCompleted = allConfirmationCompleted;
	}

	public boolean isReadOnlyExceptConfirmation() {
		return readOnlyExceptConfirmation;
	}

	public void setReadOnlyExceptConfirmation(boolean readOnlyExceptConfirmation) {
		this.readOnlyExceptConfirmation = readOnlyExceptConfirmation;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
