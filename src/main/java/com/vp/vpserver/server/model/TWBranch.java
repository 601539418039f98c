/*
 * Holds one branch of a Teamwork project together with the rows that belong to it: user and group
 * memberships, published diagrams and publisher viewers. Each of the five related sets lives in a
 * private ORM_ field reached only through private getters and setters. The public collection
 * fields wrap those sets and are each handed a getter plus two callbacks, one pointing an element
 * at this branch and one clearing that link. This lets the collection keep the element's
 * back-reference and the set in step. tWProject links the branch to its parent project.
 */
package com.vp.vpserver.server.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A branch or tag (BranchType 1) of a Teamwork project: its repository folder, where it was copied
 * from, its disk usage and its own members. Delete marks a deleted branch.
 */
public class TWBranch {

	private int Id;
	private String TwId;
	private String BranchName;
	private int BranchType;
	private String CopyFromPath;
	private int CopyFromRevision;
	/**
	 * A mutable java.util.Date stored and returned as is; changing the object returned by
	 * getDateTime changes this branch's value.
	 */
	private Date DateTime;
	private boolean Delete;
	private int PurgeRepositoryCount;
	private int Version;
	private String ProjectDir;
	private boolean Publisher;
	private boolean PublisherBulkShare;
	/**
	 * Boxed so it can be null; unboxing it while null throws NullPointerException. The three disk
	 * usage counters below are separate longs, each set on its own, and no total is stored.
	 */
	private Integer diskUsageOutDatedSinceRevision;
	private long projectDiskUsage;
	private long selritiaDiskUsage;
	private long fileDiskUsage;
	private int orgId;
	private TWProject tWProject;
	/**
	 * Kept private with private accessors, so outside code goes through the public collection
	 * fields, whose callbacks keep each element's branch link in step.
	 */
	private Set<VPUser_TWProject> ORM_vPUser_TWProjects = new HashSet<VPUser_TWProject>();
	private Set<VPUserGroup_TWProject> ORM_vPUserGroup_TWProjects = new HashSet<VPUserGroup_TWProject>();
	private Set<TWPublishDiagram> ORM_publishDiagrams = new HashSet<TWPublishDiagram>();
	private Set<TWPublisherGroupViewer> ORM_publisherGroupViewers = new HashSet<TWPublisherGroupViewer>();
	private Set<TWPublisherViewer> ORM_publisherViewers = new HashSet<TWPublisherViewer>();

	/**
	 * this::getORM_vPUser_TWProjects is a bound method reference, so the collection reads the
	 * field on every call. It therefore follows a set replaced through setORM_vPUser_TWProjects,
	 * which a reference to the set taken here would not.
	 */
	public final VPUser_TWProjectSetCollection vPUser_TWProjects = new VPUser_TWProjectSetCollection(this::getORM_vPUser_TWProjects,
			x -> x.settWBranch(this), x -> x.settWBranch(null));

	public final VPUserGroup_TWProjectSetCollection vPUserGroup_TWProjects = new VPUserGroup_TWProjectSetCollection(this::getORM_vPUserGroup_TWProjects,
			x -> x.settWBranch(this), x -> x.settWBranch(null));

	/**
	 * Published diagrams, group viewers and viewers link back with setBranch, while the two
	 * membership sets use settWBranch. A new collection must pass the setter its own element type
	 * has.
	 */
	public final TWPublishDiagramSetCollection publishDiagrams = new TWPublishDiagramSetCollection(this::getORM_publishDiagrams,
			x -> x.setBranch(this), x -> x.setBranch(null));

	public final TWPublisherGroupViewerSetCollection publisherGroupViewers = new TWPublisherGroupViewerSetCollection(this::getORM_publisherGroupViewers,
			x -> x.setBranch(this), x -> x.setBranch(null));

	public final TWPublisherViewerSetCollection publisherViewers = new TWPublisherViewerSetCollection(this::getORM_publisherViewers,
			x -> x.setBranch(this), x -> x.setBranch(null));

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

	public String getBranchName() {
		return BranchName;
	}

	public void setBranchName(String value) {
		this.BranchName = value;
	}

	public int getBranchType() {
		return BranchType;
	}

	public void setBranchType(int value) {
		this.BranchType = value;
	}

	public String getCopyFromPath() {
		return CopyFromPath;
	}

	public void setCopyFromPath(String value) {
		this.CopyFromPath = value;
	}

	public int getCopyFromRevision() {
		return CopyFromRevision;
	}

	public void setCopyFromRevision(int value) {
		this.CopyFromRevision = value;
	}

	public Date getDateTime() {
		return DateTime;
	}

	public void setDateTime(Date value) {
		this.DateTime = value;
	}

	public boolean getDelete() {
		return Delete;
	}

	public void setDelete(boolean value) {
		this.Delete = value;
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

	public String getProjectDir() {
		return ProjectDir;
	}

	public void setProjectDir(String value) {
		this.ProjectDir = value;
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

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public TWProject gettWProject() {
		return tWProject;
	}

	public void settWProject(TWProject value) {
		this.tWProject = value;
	}

	private Set<VPUser_TWProject> getORM_vPUser_TWProjects() {
		return ORM_vPUser_TWProjects;
	}

	/**
	 * Private, so only this class or reflection can replace the set; the vPUser_TWProjects
	 * collection then reads the new one through its getter.
	 */
	private void setORM_vPUser_TWProjects(Set<VPUser_TWProject> value) {
		this.ORM_vPUser_TWProjects = value;
	}

	private Set<VPUserGroup_TWProject> getORM_vPUserGroup_TWProjects() {
		return ORM_vPUserGroup_TWProjects;
	}

	private void setORM_vPUserGroup_TWProjects(Set<VPUserGroup_TWProject> value) {
		this.ORM_vPUserGroup_TWProjects = value;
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
