package com.vp.vpserver.server.model;

/**
 * The result of a process action recorded with a project revision: which process and action ran,
 * the kind of result and its name. Setting the revision also adds
 * this result to the revision's processActionResults, so saving the revision saves it too
 * (Hibernate sets the field directly).
 */
public class TWProcessActionResult {

	private int Id;
	private String ProcessId;
	private String ActionId;
	private String Type;
	private String Name;
	private TWProjectRevision revision;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getProcessId() {
		return ProcessId;
	}

	public void setProcessId(String value) {
		this.ProcessId = value;
	}

	public String getActionId() {
		return ActionId;
	}

	public void setActionId(String value) {
		this.ActionId = value;
	}

	public String getType() {
		return Type;
	}

	public void setType(String value) {
		this.Type = value;
	}

	public String getName() {
		return Name;
	}

	public void setName(String value) {
		this.Name = value;
	}

	public TWProjectRevision getRevision() {
		return revision;
	}

	/**
	 * Moves this result from its current revision's processActionResults to those of value.
	 */
	public void setRevision(TWProjectRevision value) {
		TWProjectRevision old = revision;
		if (old == value) {
			return;
		}
		revision = null;
		if (old != null) {
			old.processActionResults.remove(this);
		}
		revision = value;
		if (value != null) {
			value.processActionResults.add(this);
		}
	}
}
