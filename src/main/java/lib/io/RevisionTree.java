package lib.io;

import java.util.ArrayList;
import java.util.List;

import app.session.ElementRecord;

/**
 * The revision history of a project as an import archive lists it: the project's (or branch's)
 * revisions in order, its branches as trees of their own, and for a branch where it was copied
 * from and what was merged between it and its trunk.
 */
public class RevisionTree {

	/** The revisions, oldest first. */
	public final List<RevisionEntry> revisions = new ArrayList<RevisionEntry>();
	private final List<RevisionTree> branches = new ArrayList<RevisionTree>();
	private String name;
	private String description;
	private String branchName;
	private int branchType = -1;
	private int copyFromRevision;
	private ElementRecord branchMergeInfo;
	private ElementRecord trunkMergeInfo;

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

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/** 0 for a branch, 1 for a tag, -1 for the trunk. */
	public int getBranchType() {
		return branchType;
	}

	public void setBranchType(int branchType) {
		this.branchType = branchType;
	}

	/** The trunk revision a branch was copied from. */
	public int getCopyFromRevision() {
		return copyFromRevision;
	}

	public void setCopyFromRevision(int copyFromRevision) {
		this.copyFromRevision = copyFromRevision;
	}

	public void addRevision(RevisionEntry revision) {
		revisions.add(revision);
	}

	public RevisionEntry[] getRevisions() {
		return revisions.toArray(new RevisionEntry[revisions.size()]);
	}

	public void addBranch(RevisionTree branch) {
		branches.add(branch);
	}

	public RevisionTree[] getBranches() {
		return branches.toArray(new RevisionTree[branches.size()]);
	}

	/** What the branch merged from its trunk; null when nothing was. */
	public ElementRecord getBranchMergeInfo() {
		return branchMergeInfo;
	}

	public void setBranchMergeInfo(ElementRecord branchMergeInfo) {
		this.branchMergeInfo = branchMergeInfo;
	}

	/** What the trunk merged from the branch; null when nothing was. */
	public ElementRecord getTrunkMergeInfo() {
		return trunkMergeInfo;
	}

	public void setTrunkMergeInfo(ElementRecord trunkMergeInfo) {
		this.trunkMergeInfo = trunkMergeInfo;
	}
}
