/*
 * Holds one revision row, tied to its TWProject or TWBranch, and owns the process action results
 * recorded for it. processActionResults wraps the private result set through a bound getter and
 * through callbacks that set or clear each result's revision, which is how a result gets the
 * revision it is saved with.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * One committed revision of a project trunk or branch: who checked it in, when, and the revision
 * number of the stored project file (VppRevision).
 */
public class TWProjectRevision {

	private int Id;
	/**
	 * A plain number, distinct from Id, the database key, and from VppRevision;
	 * TWProjectRevisionCriteria filters on both numbers but not on Id.
	 */
	private int Revision;
	private String CheckInUserName;
	private String CheckInDescription;
	private Timestamp CheckInTime;
	private int VppRevision;
	/**
	 * Both owners are separate references, and nothing in this class requires exactly one of them
	 * to be set, so callers must check each for null.
	 */
	private TWProject tWProject;
	private TWBranch tWBranch;
	private Set<TWProcessActionResult> ORM_processActionResults = new HashSet<TWProcessActionResult>();

	public final TWProcessActionResultSetCollection processActionResults = new TWProcessActionResultSetCollection(this::getORM_processActionResults,
			x -> x.setRevision(this), x -> x.setRevision(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getRevision() {
		return Revision;
	}

	public void setRevision(int value) {
		this.Revision = value;
	}

	public String getCheckInUserName() {
		return CheckInUserName;
	}

	public void setCheckInUserName(String value) {
		this.CheckInUserName = value;
	}

	public String getCheckInDescription() {
		return CheckInDescription;
	}

	public void setCheckInDescription(String value) {
		this.CheckInDescription = value;
	}

	public Timestamp getCheckInTime() {
		return CheckInTime;
	}

	public void setCheckInTime(Timestamp value) {
		this.CheckInTime = value;
	}

	public int getVppRevision() {
		return VppRevision;
	}

	public void setVppRevision(int value) {
		this.VppRevision = value;
	}

	public TWProject gettWProject() {
		return tWProject;
	}

	public void settWProject(TWProject value) {
		this.tWProject = value;
	}

	public TWBranch gettWBranch() {
		return tWBranch;
	}

	public void settWBranch(TWBranch value) {
		this.tWBranch = value;
	}

	private Set<TWProcessActionResult> getORM_processActionResults() {
		return ORM_processActionResults;
	}

	private void setORM_processActionResults(Set<TWProcessActionResult> value) {
		this.ORM_processActionResults = value;
	}
}
