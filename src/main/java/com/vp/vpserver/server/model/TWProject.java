/*
 * Holds one project row's scalar columns plus eight child sets, and keeps each set twice: a
 * private ORM_ field that is the mapped property, whose name TWProjectCriteria joins on, and a
 * public final SetCollection that wraps it. Each wrapper reads its set through a bound getter
 * reference. It is also given callbacks that point the child back at this project or clear that
 * pointer, so both sides of a relation are handled in one place. orgId is stamped by
 * TWProjectDAO.createTWProject and checked by the DAO loaders and the criteria, while
 * projectFolder places the project in the TWProjectFolder tree.
 */
package com.vp.vpserver.server.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * A Teamwork project (the trunk) of an organization: its repository folder and revision, the
 * features enabled on it, its disk usage per feature, and its branches, members and watchers.
 * status 1 marks a temporary project; diskUsageOutDatedSinceRevision is set while a disk usage
 * recalculation is pending.
 */
public class TWProject {

	/**
	 * Database key used by TWProjectDAO.loadTWProjectByORMID; projectId is a separate value,
	 * looked up by TWProjectDAO.loadByProjectId.
	 */
	private int Id;
	/**
	 * TWProjectDAO.loadByTwId reads it as unique within an organization, expecting at most one row
	 * per value.
	 */
	private String TwId;
	private int projectId;
	private String Name;
	private String DisplayName;
	private String Description;
	private String UeXcelerVpId;
	private short status;
	private boolean Deleted;
	private boolean Active;
	private Timestamp DateTime;
	private String ProjectDir;
	private int PurgeRepositoryCount;
	private int Version;
	private boolean Publisher;
	private boolean PublisherBulkShare;
	private boolean Tasifier;
	private boolean UeXceler;
	private boolean scrum;
	private boolean UxUseCaseStatement;
	/**
	 * Boxed Short, so it can hold null when no structure is stored; a caller that unboxes the
	 * getter's result to short gets a NullPointerException in that case.
	 */
	private Short UserStoryMapStructure;
	private long LastUserStoryUserIdValue;
	private int ModifyProcessRevision;
	private int ModifyReferenceProjectRevision;
	private long LastTermDeletedAt;
	/**
	 * Boxed so that null can stand for no pending recalculation; a caller that unboxes
	 * getDiskUsageOutDatedSinceRevision to int gets a NullPointerException when it is null.
	 */
	private Integer diskUsageOutDatedSinceRevision;
	/**
	 * Per-feature usage counters that are stored independently; nothing in this class keeps
	 * projectDiskUsage equal to any sum of the others, so whoever recalculates must set each
	 * counter itself.
	 */
	private long projectDiskUsage;
	private long selritiaDiskUsage;
	private long fileDiskUsage;
	private long tasifierDiskUsage;
	private long ueXcelerDiskUsage;
	private long formsDiskUsage;
	/**
	 * Owning organization; TWProjectDAO.createTWProject fills it, and the DAO loaders and both
	 * criteria types filter on it, so a project saved with another value is invisible to the
	 * current organization.
	 */
	private int orgId;
	/**
	 * Places the project in the folder tree; TWProjectCriteria.projectFolderId compares this
	 * folder's Id.
	 */
	private TWProjectFolder projectFolder;
	/**
	 * Mapped child sets; only the private getters and setters below touch them directly, and the
	 * public collections further down reach them through those getters.
	 */
	private Set<TWBranch> ORM_tWBranch = new HashSet<TWBranch>();
	private Set<VPUser_TWProject> ORM_vPUser_TWProject = new HashSet<VPUser_TWProject>();
	private Set<VPUserGroup_TWProject> ORM_vPUserGroup_TWProject = new HashSet<VPUserGroup_TWProject>();
	private Set<TWProjectWatcher> ORM_projectWatchers = new HashSet<TWProjectWatcher>();
	private Set<TWReferencedProject> ORM_referencedProjects = new HashSet<TWReferencedProject>();
	private Set<TWPublishDiagram> ORM_publishDiagrams = new HashSet<TWPublishDiagram>();
	private Set<TWPublisherGroupViewer> ORM_publisherGroupViewers = new HashSet<TWPublisherGroupViewer>();
	private Set<TWPublisherViewer> ORM_publisherViewers = new HashSet<TWPublisherViewer>();

	/**
	 * Each collection gets a bound getter reference rather than the set itself, so the reference
	 * returns whatever set the private setter last installed; the two callbacks set the child's
	 * project to this one or to null.
	 */
	public final TWBranchSetCollection tWBranch = new TWBranchSetCollection(this::getORM_tWBranch,
			x -> x.settWProject(this), x -> x.settWProject(null));

	public final VPUser_TWProjectSetCollection vPUser_TWProject = new VPUser_TWProjectSetCollection(this::getORM_vPUser_TWProject,
			x -> x.settWProject(this), x -> x.settWProject(null));

	public final VPUserGroup_TWProjectSetCollection vPUserGroup_TWProject = new VPUserGroup_TWProjectSetCollection(this::getORM_vPUserGroup_TWProject,
			x -> x.settWProject(this), x -> x.settWProject(null));

	public final TWProjectWatcherSetCollection projectWatchers = new TWProjectWatcherSetCollection(this::getORM_projectWatchers,
			x -> x.settWProject(this), x -> x.settWProject(null));

	public final TWReferencedProjectSetCollection referencedProjects = new TWReferencedProjectSetCollection(this::getORM_referencedProjects,
			x -> x.settWProject(this), x -> x.settWProject(null));

	/**
	 * The publishing children point back through setProject rather than settWProject, so their
	 * link and unlink callbacks call that setter instead.
	 */
	public final TWPublishDiagramSetCollection publishDiagrams = new TWPublishDiagramSetCollection(this::getORM_publishDiagrams,
			x -> x.setProject(this), x -> x.setProject(null));

	public final TWPublisherGroupViewerSetCollection publisherGroupViewers = new TWPublisherGroupViewerSetCollection(this::getORM_publisherGroupViewers,
			x -> x.setProject(this), x -> x.setProject(null));

	public final TWPublisherViewerSetCollection publisherViewers = new TWPublisherViewerSetCollection(this::getORM_publisherViewers,
			x -> x.setProject(this), x -> x.setProject(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getTwId() {
		return TwId;
	}

	public void setTwId(String value) {
		this.TwId = value;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int value) {
		this.projectId = value;
	}

	public String getName() {
		return Name;
	}

	public void setName(String value) {
		this.Name = value;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	public void setDisplayName(String value) {
		this.DisplayName = value;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String value) {
		this.Description = value;
	}

	public String getUeXcelerVpId() {
		return UeXcelerVpId;
	}

	public void setUeXcelerVpId(String value) {
		this.UeXcelerVpId = value;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short value) {
		this.status = value;
	}

	/**
	 * A stored flag that TWProjectCriteria.Deleted can filter on; it is separate from
	 * TWProjectDAO.delete, which removes the row itself.
	 */
	public boolean getDeleted() {
		return Deleted;
	}

	public void setDeleted(boolean value) {
		this.Deleted = value;
	}

	public boolean getActive() {
		return Active;
	}

	public void setActive(boolean value) {
		this.Active = value;
	}

	public Timestamp getDateTime() {
		return DateTime;
	}

	public void setDateTime(Timestamp value) {
		this.DateTime = value;
	}

	public String getProjectDir() {
		return ProjectDir;
	}

	public void setProjectDir(String value) {
		this.ProjectDir = value;
	}

	public int getPurgeRepositoryCount() {
		return PurgeRepositoryCount;
	}

	public void setPurgeRepositoryCount(int value) {
		this.PurgeRepositoryCount = value;
	}

	public int getVersion() {
		return Version;
	}

	public void setVersion(int value) {
		this.Version = value;
	}

	public boolean getPublisher() {
		return Publisher;
	}

	public void setPublisher(boolean value) {
		this.Publisher = value;
	}

	public boolean getPublisherBulkShare() {
		return PublisherBulkShare;
	}

	public void setPublisherBulkShare(boolean value) {
		this.PublisherBulkShare = value;
	}

	public boolean getTasifier() {
		return Tasifier;
	}

	public void setTasifier(boolean value) {
		this.Tasifier = value;
	}

	public boolean getUeXceler() {
		return UeXceler;
	}

	public void setUeXceler(boolean value) {
		this.UeXceler = value;
	}

	public boolean getScrum() {
		return scrum;
	}

	public void setScrum(boolean value) {
		this.scrum = value;
	}

	public boolean getUxUseCaseStatement() {
		return UxUseCaseStatement;
	}

	public void setUxUseCaseStatement(boolean value) {
		this.UxUseCaseStatement = value;
	}

	public Short getUserStoryMapStructure() {
		return UserStoryMapStructure;
	}

	public void setUserStoryMapStructure(Short value) {
		this.UserStoryMapStructure = value;
	}

	public long getLastUserStoryUserIdValue() {
		return LastUserStoryUserIdValue;
	}

	public void setLastUserStoryUserIdValue(long value) {
		this.LastUserStoryUserIdValue = value;
	}

	public int getModifyProcessRevision() {
		return ModifyProcessRevision;
	}

	public void setModifyProcessRevision(int value) {
		this.ModifyProcessRevision = value;
	}

	public int getModifyReferenceProjectRevision() {
		return ModifyReferenceProjectRevision;
	}

	public void setModifyReferenceProjectRevision(int value) {
		this.ModifyReferenceProjectRevision = value;
	}

	public long getLastTermDeletedAt() {
		return LastTermDeletedAt;
	}

	public void setLastTermDeletedAt(long value) {
		this.LastTermDeletedAt = value;
	}

	public Integer getDiskUsageOutDatedSinceRevision() {
		return diskUsageOutDatedSinceRevision;
	}

	public void setDiskUsageOutDatedSinceRevision(Integer value) {
		this.diskUsageOutDatedSinceRevision = value;
	}

	public long getProjectDiskUsage() {
		return projectDiskUsage;
	}

	public void setProjectDiskUsage(long value) {
		this.projectDiskUsage = value;
	}

	public long getSelritiaDiskUsage() {
		return selritiaDiskUsage;
	}

	public void setSelritiaDiskUsage(long value) {
		this.selritiaDiskUsage = value;
	}

	public long getFileDiskUsage() {
		return fileDiskUsage;
	}

	public void setFileDiskUsage(long value) {
		this.fileDiskUsage = value;
	}

	public long getTasifierDiskUsage() {
		return tasifierDiskUsage;
	}

	public void setTasifierDiskUsage(long value) {
		this.tasifierDiskUsage = value;
	}

	public long getUeXcelerDiskUsage() {
		return ueXcelerDiskUsage;
	}

	public void setUeXcelerDiskUsage(long value) {
		this.ueXcelerDiskUsage = value;
	}

	public long getFormsDiskUsage() {
		return formsDiskUsage;
	}

	public void setFormsDiskUsage(long value) {
		this.formsDiskUsage = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TWProjectFolder getProjectFolder() {
		return projectFolder;
	}

	/**
	 * Only this side of the relation is held, because TWProjectFolder keeps no set of its
	 * projects, so nothing else has to be updated when the folder changes.
	 */
	public void setProjectFolder(TWProjectFolder value) {
		this.projectFolder = value;
	}

	/**
	 * Private accessors whose property names, such as ORM_tWBranch, are the paths that
	 * TWProjectCriteria and TWProjectDetachedCriteria pass to createCriteria; the names must stay
	 * in step with those strings.
	 */
	private Set<TWBranch> getORM_tWBranch() {
		return ORM_tWBranch;
	}

	/**
	 * Replaces the whole set; the tWBranch collection then works on the new set, because it reads
	 * through getORM_tWBranch.
	 */
	private void setORM_tWBranch(Set<TWBranch> value) {
		this.ORM_tWBranch = value;
	}

	private Set<VPUser_TWProject> getORM_vPUser_TWProject() {
		return ORM_vPUser_TWProject;
	}

	private void setORM_vPUser_TWProject(Set<VPUser_TWProject> value) {
		this.ORM_vPUser_TWProject = value;
	}

	private Set<VPUserGroup_TWProject> getORM_vPUserGroup_TWProject() {
		return ORM_vPUserGroup_TWProject;
	}

	private void setORM_vPUserGroup_TWProject(Set<VPUserGroup_TWProject> value) {
		this.ORM_vPUserGroup_TWProject = value;
	}

	private Set<TWProjectWatcher> getORM_projectWatchers() {
		return ORM_projectWatchers;
	}

	private void setORM_projectWatchers(Set<TWProjectWatcher> value) {
		this.ORM_projectWatchers = value;
	}

	private Set<TWReferencedProject> getORM_referencedProjects() {
		return ORM_referencedProjects;
	}

	private void setORM_referencedProjects(Set<TWReferencedProject> value) {
		this.ORM_referencedProjects = value;
	}

	private Set<TWPublishDiagram> getORM_publishDiagrams() {
		return ORM_publishDiagrams;
	}

	private void setORM_publishDiagrams(Set<TWPublishDiagram> value) {
		this.ORM_publishDiagrams = value;
	}

	private Set<TWPublisherGroupViewer> getORM_publisherGroupViewers() {
		return ORM_publisherGroupViewers;
	}

	private void setORM_publisherGroupViewers(Set<TWPublisherGroupViewer> value) {
		this.ORM_publisherGroupViewers = value;
	}

	private Set<TWPublisherViewer> getORM_publisherViewers() {
		return ORM_publisherViewers;
	}

	private void setORM_publisherViewers(Set<TWPublisherViewer> value) {
		this.ORM_publisherViewers = value;
	}
}
