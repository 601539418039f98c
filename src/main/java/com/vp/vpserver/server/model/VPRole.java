/*
 * Holds one role: a set of right flags, its organization, and the users linked to it. The link to
 * users is stored in the private ORM_vPUser set, which only private accessors reach. Code outside
 * works through the public vPUser collection, built over that set with callbacks that point a
 * user's vPRole at this role or clear it. VPRoleCriteria queries the same fields by name,
 * including ORM_vPUser for the join to users.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A role of an organization: its rights, and the users who hold it (mapped as ORM_vPUser).
 */
public class VPRole {

	private int Id;
	private String Name;
	private String Description;
	/**
	 * From SystemRole through EvReviewer each flag is a primitive boolean, so a new role reads
	 * false for each until it is set.
	 */
	private boolean SystemRole;
	private boolean Active;
	private boolean AdminSystem;
	private boolean AdminRole;
	private boolean CreateUser;
	private boolean UpdateUser;
	private boolean DeleteUser;
	private boolean AccessTeamwork;
	private boolean CreateTWProject;
	private boolean UpdateTWProject;
	private boolean DeleteTWProject;
	private boolean AccessElaborview;
	private boolean EvProjectOwner;
	private boolean EvReviewer;
	/**
	 * Not set by any code here; VPRoleCriteria matches it against the current organization.
	 */
	private int orgId;
	/**
	 * Starts as an empty HashSet, so a role that has not been loaded or saved has no users rather
	 * than a null set.
	 */
	private Set<VPUser> ORM_vPUser = new HashSet<VPUser>();

	/**
	 * The set is passed as a method reference, so the collection reads whatever set the field
	 * holds when it asks, including one put in through setORM_vPUser; the callbacks change only
	 * the user's vPRole field.
	 */
	public final VPUserSetCollection vPUser = new VPUserSetCollection(this::getORM_vPUser,
			user -> user.setvPRole(this), user -> user.setvPRole(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getName() {
		return Name;
	}

	public void setName(String value) {
		this.Name = value;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String value) {
		this.Description = value;
	}

	public boolean getSystemRole() {
		return SystemRole;
	}

	public void setSystemRole(boolean value) {
		this.SystemRole = value;
	}

	public boolean getActive() {
		return Active;
	}

	public void setActive(boolean value) {
		this.Active = value;
	}

	public boolean getAdminSystem() {
		return AdminSystem;
	}

	public void setAdminSystem(boolean value) {
		this.AdminSystem = value;
	}

	public boolean getAdminRole() {
		return AdminRole;
	}

	public void setAdminRole(boolean value) {
		this.AdminRole = value;
	}

	public boolean getCreateUser() {
		return CreateUser;
	}

	public void setCreateUser(boolean value) {
		this.CreateUser = value;
	}

	public boolean getUpdateUser() {
		return UpdateUser;
	}

	public void setUpdateUser(boolean value) {
		this.UpdateUser = value;
	}

	public boolean getDeleteUser() {
		return DeleteUser;
	}

	public void setDeleteUser(boolean value) {
		this.DeleteUser = value;
	}

	public boolean getAccessTeamwork() {
		return AccessTeamwork;
	}

	public void setAccessTeamwork(boolean value) {
		this.AccessTeamwork = value;
	}

	public boolean getCreateTWProject() {
		return CreateTWProject;
	}

	public void setCreateTWProject(boolean value) {
		this.CreateTWProject = value;
	}

	public boolean getUpdateTWProject() {
		return UpdateTWProject;
	}

	public void setUpdateTWProject(boolean value) {
		this.UpdateTWProject = value;
	}

	public boolean getDeleteTWProject() {
		return DeleteTWProject;
	}

	public void setDeleteTWProject(boolean value) {
		this.DeleteTWProject = value;
	}

	public boolean getAccessElaborview() {
		return AccessElaborview;
	}

	public void setAccessElaborview(boolean value) {
		this.AccessElaborview = value;
	}

	public boolean getEvProjectOwner() {
		return EvProjectOwner;
	}

	public void setEvProjectOwner(boolean value) {
		this.EvProjectOwner = value;
	}

	public boolean getEvReviewer() {
		return EvReviewer;
	}

	public void setEvReviewer(boolean value) {
		this.EvReviewer = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	private Set<VPUser> getORM_vPUser() {
		return ORM_vPUser;
	}

	/**
	 * Private, so no outside code calls it; a set put in here is what vPUser sees next through
	 * getORM_vPUser.
	 */
	private void setORM_vPUser(Set<VPUser> value) {
		this.ORM_vPUser = value;
	}
}
