/*
 * Holds one user record as a change-tracked model on top of AbstractWebDevModel: identity, an
 * active flag, project and user permission flags, a set of cp-prefixed permission flags and a list
 * of linked projects. Every setter first asks the inherited isEqual whether the value differs and
 * returns early if not, so the inherited modified() hook fires only on a real change. The linked
 * projects live in the public projects field. In UI data state 1 that list is created on first
 * access, together with dissociationProjects. Removals made outside state 1 are copied into
 * dissociationProjects, so unlinked projects remain reachable after they leave projects.
 */
package com.vp.vpserver.client.model.teamworkserver;

import com.vp.vpserver.client.model.AbstractWebDevModel;

import java.util.ArrayList;
import java.util.Iterator;

public class TSUser extends AbstractWebDevModel {
	
	private int id;
	private String name;
	private String email;
	/**
	 * The Boolean wrapper flags from active through userDelete have no initializer, so they start
	 * as null rather than false, and their getters can return null until a setter runs.
	 */
	private Boolean active;
	private Boolean projectCreate;
	private Boolean projectUpdate;
	private Boolean projectDelete;
	private Boolean userCreate;
	private Boolean userUpdate;
	private Boolean userDelete;
	/**
	 * The cp-prefixed flags start with fixed defaults: most are true, while cpAccessLockedContent,
	 * cpConfigUxStatus and cpManageTaskPoolStatus start false.
	 */
	private Boolean cpAccessLockedContent = false;
	private Boolean cpManageReferenceProject = true;
	private Boolean cpChangeProjectOptions = true;
	private Boolean cpConfigProjectStereotype = true;
	private Boolean cpConfigDefaultTaggedValues = true;
	private Boolean cpConfigRequirements = true;
	private Boolean cpConfigProjectManagementLookups = true;
	private Boolean CpConfigViewpoints = true;
	private Boolean cpConfigBusinessRuleKeywords = true;
	private Boolean cpConfigDesignPattern = true;
	private Boolean cpChangeDocTemplate = true;
	private Boolean cpConfigUxStatus = false;
	private Boolean cpManageTaskPoolStatus = false;
	private Boolean cpCreateTag = true;
	private Boolean cpCreateBranch = true;
	private Boolean cpMergeBranch = true;
	private Boolean cpDeleteBranch = true;
	/**
	 * The primitive flags default to false, except allowConfigPermission, which starts true; their
	 * setters take boolean, so null can never be stored in them.
	 */
	private boolean ldap;
	private boolean cloudManager;
	private boolean waitingAccept;
	private boolean allowConfigPermission = true;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		// Returning early on an unchanged value keeps modified() from running; for example,
		// calling setId(5) on a user whose id is already 5 makes no modified() call.
		if (isEqual(this.id, id)) {
			return;
		}
		
		this.id = id;
		modified();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		if (isEqual(this.name, name)) {
			return;
		}
		
		this.name = name;
		modified();
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		if (isEqual(this.email, email)) {
			return;
		}
		
		this.email = email;
		modified();
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		if (isEqual(this.active, active)) {
			return;
		}
		
		this.active = active;
		modified();
	}
	public Boolean getProjectCreate() {
		return projectCreate;
	}
	public void setProjectCreate(Boolean projectCreate) {
		if (isEqual(this.projectCreate, projectCreate)) {
			return;
		}
		
		this.projectCreate = projectCreate;
		modified();
	}
	public Boolean getProjectUpdate() {
		return projectUpdate;
	}
	public void setProjectUpdate(Boolean projectUpdate) {
		if (isEqual(this.projectUpdate, projectUpdate)) {
			return;
		}
		
		this.projectUpdate = projectUpdate;
		modified();
	}
	public Boolean getProjectDelete() {
		return projectDelete;
	}
	public void setProjectDelete(Boolean projectDelete) {
		if (isEqual(this.projectDelete, projectDelete)) {
			return;
		}
		
		this.projectDelete = projectDelete;
		modified();
	}
	public Boolean getUserCreate() {
		return userCreate;
	}
	public void setUserCreate(Boolean userCreate) {
		if (isEqual(this.userCreate, userCreate)) {
			return;
		}
		
		this.userCreate = userCreate;
		modified();
	}
	public Boolean getUserUpdate() {
		return userUpdate;
	}
	public void setUserUpdate(Boolean userUpdate) {
		if (isEqual(this.userUpdate, userUpdate)) {
			return;
		}
		
		this.userUpdate = userUpdate;
		modified();
	}
	public Boolean getUserDelete() {
		return userDelete;
	}
	public void setUserDelete(Boolean userDelete) {
		if (isEqual(this.userDelete, userDelete)) {
			return;
		}
		
		this.userDelete = userDelete;
		modified();
	}
	public Boolean getCpAccessLockedContent() {
		return cpAccessLockedContent;
	}
	public void setCpAccessLockedContent(Boolean cpAccessLockedContent) {
		if (isEqual(this.cpAccessLockedContent, cpAccessLockedContent)) {
			return;
		}
		
		this.cpAccessLockedContent = cpAccessLockedContent;
		modified();
	}
	
	public Boolean getCpManageReferenceProject() {
		return cpManageReferenceProject;
	}

	public void setCpManageReferenceProject(Boolean cpManageReferenceProject) {
		if (isEqual(this.cpManageReferenceProject, cpManageReferenceProject)) {
			return;
		}
		
		this.cpManageReferenceProject = cpManageReferenceProject;
		modified();
	}

	public Boolean getCpChangeProjectOptions() {
		return cpChangeProjectOptions;
	}

	public void setCpChangeProjectOptions(Boolean cpChangeProjectOptions) {
		if (isEqual(this.cpChangeProjectOptions, cpChangeProjectOptions)) {
			return;
		}
		
		this.cpChangeProjectOptions = cpChangeProjectOptions;
		modified();
	}

	public Boolean getCpConfigProjectStereotype() {
		return cpConfigProjectStereotype;
	}

	public void setCpConfigProjectStereotype(Boolean cpConfigProjectStereotype) {
		if (isEqual(this.cpConfigProjectStereotype, cpConfigProjectStereotype)) {
			return;
		}
		
		this.cpConfigProjectStereotype = cpConfigProjectStereotype;
		modified();
	}

	public Boolean getCpConfigDefaultTaggedValues() {
		return cpConfigDefaultTaggedValues;
	}

	public void setCpConfigDefaultTaggedValues(Boolean cpConfigDefaultTaggedValues) {
		if (isEqual(this.cpConfigDefaultTaggedValues, cpConfigDefaultTaggedValues)) {
			return;
		}
		
		this.cpConfigDefaultTaggedValues = cpConfigDefaultTaggedValues;
		modified();
	}

	public Boolean getCpConfigRequirements() {
		return cpConfigRequirements;
	}

	public void setCpConfigRequirements(Boolean cpConfigRequirements) {
		if (isEqual(this.cpConfigRequirements, cpConfigRequirements)) {
			return;
		}
		
		this.cpConfigRequirements = cpConfigRequirements;
		modified();
	}

	public Boolean getCpConfigProjectManagementLookups() {
		return cpConfigProjectManagementLookups;
	}

	public void setCpConfigProjectManagementLookups(Boolean cpConfigProjectManagementLookups) {
		if (isEqual(this.cpConfigProjectManagementLookups, cpConfigProjectManagementLookups)) {
			return;
		}
		
		this.cpConfigProjectManagementLookups = cpConfigProjectManagementLookups;
		modified();
	}

	public Boolean getCpConfigViewpoints() {
		return CpConfigViewpoints;
	}

	public void setCpConfigViewpoints(Boolean cpConfigViewpoints) {
		// The backing field is spelled CpConfigViewpoints with a capital C, so any rename of this
		// accessor pair must keep pointing at that field.
		if (isEqual(this.CpConfigViewpoints, cpConfigViewpoints)) {
			return;
		}
		
		this.CpConfigViewpoints = cpConfigViewpoints;
		modified();
	}

	public Boolean getCpConfigBusinessRuleKeywords() {
		return cpConfigBusinessRuleKeywords;
	}

	public void setCpConfigBusinessRuleKeywords(Boolean cpConfigBusinessRuleKeywords) {
		if (isEqual(this.cpConfigBusinessRuleKeywords, cpConfigBusinessRuleKeywords)) {
			return;
		}
		
		this.cpConfigBusinessRuleKeywords = cpConfigBusinessRuleKeywords;
		modified();
	}

	public Boolean getCpConfigDesignPattern() {
		return cpConfigDesignPattern;
	}

	public void setCpConfigDesignPattern(Boolean cpConfigDesignPattern) {
		if (isEqual(this.cpConfigDesignPattern, cpConfigDesignPattern)) {
			return;
		}
		
		this.cpConfigDesignPattern = cpConfigDesignPattern;
		modified();
	}

	public Boolean getCpChangeDocTemplate() {
		return cpChangeDocTemplate;
	}

	public void setCpChangeDocTemplate(Boolean cpChangeDocTemplate) {
		if (isEqual(this.cpChangeDocTemplate, cpChangeDocTemplate)) {
			return;
		}
		
		this.cpChangeDocTemplate = cpChangeDocTemplate;
		modified();
	}

	public Boolean getCpConfigUxStatus() {
		return cpConfigUxStatus;
	}

	public void setCpConfigUxStatus(Boolean cpConfigUxStatus) {
		if (isEqual(this.cpConfigUxStatus, cpConfigUxStatus)) {
			return;
		}
		
		this.cpConfigUxStatus = cpConfigUxStatus;
		modified();
	}

	public Boolean getCpManageTaskPoolStatus() {
		return cpManageTaskPoolStatus;
	}

	public void setCpManageTaskPoolStatus(Boolean cpManageTaskPoolStatus) {
		if (isEqual(this.cpManageTaskPoolStatus, cpManageTaskPoolStatus)) {
			return;
		}
		
		this.cpManageTaskPoolStatus = cpManageTaskPoolStatus;
		modified();
	}

	public Boolean getCpCreateTag() {
		return cpCreateTag;
	}

	public void setCpCreateTag(Boolean cpCreateTag) {
		if (isEqual(this.cpCreateTag, cpCreateTag)) {
			return;
		}
		
		this.cpCreateTag = cpCreateTag;
		modified();
	}

	public Boolean getCpCreateBranch() {
		return cpCreateBranch;
	}

	public void setCpCreateBranch(Boolean cpCreateBranch) {
		if (isEqual(this.cpCreateBranch, cpCreateBranch)) {
			return;
		}
		
		this.cpCreateBranch = cpCreateBranch;
		modified();
	}

	public Boolean getCpMergeBranch() {
		return cpMergeBranch;
	}

	public void setCpMergeBranch(Boolean cpMergeBranch) {
		if (isEqual(this.cpMergeBranch, cpMergeBranch)) {
			return;
		}
		
		this.cpMergeBranch = cpMergeBranch;
		modified();
	}

	public Boolean getCpDeleteBranch() {
		return cpDeleteBranch;
	}

	public void setCpDeleteBranch(Boolean cpDeleteBranch) {
		if (isEqual(this.cpDeleteBranch, cpDeleteBranch)) {
			return;
		}
		
		this.cpDeleteBranch = cpDeleteBranch;
		modified();
	}

	public boolean getLdap() {
		return ldap;
	}
	public void setLdap(boolean ldap) {
		if (isEqual(this.ldap, ldap)) {
			return;
		}
		
		this.ldap = ldap;
		modified();
	}
	public boolean getCloudManager() {
		return cloudManager;
	}
	public void setCloudManager(boolean cloudManager) {
		if (isEqual(this.cloudManager, cloudManager)) {
			return;
		}
		
		this.cloudManager = cloudManager;
		modified();
	}
	public boolean getWaitingAccept() {
		return waitingAccept;
	}
	public void setWaitingAccept(boolean waitingAccept) {
		if (isEqual(this.waitingAccept, waitingAccept)) {
			return;
		}
		
		this.waitingAccept = waitingAccept;
		modified();
	}
	
	public boolean getAllowConfigPermission() {
		return allowConfigPermission;
	}
	public void setAllowConfigPermission(boolean allowConfigPermission) {
		if (isEqual(this.allowConfigPermission, allowConfigPermission)) {
			return;
		}
		
		this.allowConfigPermission = allowConfigPermission;
		modified();
	}
	
	/**
	 * Only projects is checked; dissociationProjects is assumed to be assigned whenever projects
	 * is, which the lazy creation below keeps true by creating both lists together.
	 */
	public boolean isProjectsLoaded() {
		return this.projects != null;
	}
	public Iterator<TSUserProject> getProjectsIterator() {
		// UI data state 1: projects are created lazily on first access
		if(getUIDataState() == 1 && !isProjectsLoaded()) {
			this.projects = new ArrayList<TSUserProject>();
			this.dissociationProjects = new ArrayList<TSUserProject>();
		}
		// Outside UI data state 1 no list is created here, so projects must already have been
		// assigned before this call.
		return this.projects.iterator();
	}
	public TSUserProject[] toProjectsArray() {
		if(getUIDataState() == 1 && !isProjectsLoaded()) {
			this.projects = new ArrayList<TSUserProject>();
			this.dissociationProjects = new ArrayList<TSUserProject>();
		}
		// Reached when the state is not 1 and no list was assigned; returning an empty array lets
		// callers loop without a null check.
		if(this.projects == null) {
			return new TSUserProject[0];
		}
		// Sizing the array exactly lets toArray fill it in place, so the result holds the list's
		// current order in a new array that later list changes do not affect.
		TSUserProject[] array = new TSUserProject[this.projects.size()];
		this.projects.toArray(array);
		return array;
	}
	public int countProjects() {
		// -1 marks "not loaded" apart from a loaded but empty list, which gives 0; callers must
		// check for -1 before treating the result as a count.
		return this.projects != null ? this.projects.size() : -1;
	}
	public boolean containsProjects(TSUserProject object) {
		// Membership uses the element's equals; with no list loaded the answer is false rather
		// than an exception.
		return this.projects != null ? this.projects.contains(object) : false;
	}
	public void addProjects(TSUserProject object) {
		// Same lazy creation as in getProjectsIterator; in any other state projects must already
		// be set before adding.
		if(getUIDataState() == 1 && !isProjectsLoaded()) {
			this.projects = new ArrayList<TSUserProject>();
			this.dissociationProjects = new ArrayList<TSUserProject>();
		}
		// Duplicates by equals are ignored, so adding the same project twice keeps one entry and
		// calls modified() only once.
		if(this.projects.contains(object)) {
			return;
		}
		
		this.projects.add(object);
		modified();
	}
	public boolean removeProjects(TSUserProject object) {
		// With nothing loaded there is nothing to remove, so neither list nor the modified state
		// is touched.
		if(!isProjectsLoaded()) {
			return false;
		}
		
		boolean result = this.projects.remove(object);
		// Only a removal made outside state 1 is recorded in dissociationProjects and marks the
		// model modified; in state 1 the project just leaves projects. For example, with projects
		// [A, B] in a state other than 1, removing B leaves [A], appends B to dissociationProjects
		// and returns true; removing B again returns false and records nothing.
		if(result && getUIDataState() != 1) {
			this.dissociationProjects.add(object);
			modified();
		}
		return result;
	}
	/**
	 * Public and null until assigned, either by a caller or by the lazy creation;
	 * isProjectsLoaded, toProjectsArray, countProjects, containsProjects and removeProjects treat
	 * null as "not loaded".
	 */
	public ArrayList<TSUserProject> projects;
	/**
	 * Collects projects removed outside UI data state 1; nothing in this class clears it, so
	 * entries accumulate until another caller resets the field.
	 */
	public ArrayList<TSUserProject> dissociationProjects;
	
}
