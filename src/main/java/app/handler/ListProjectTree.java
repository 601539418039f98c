/*
 * Builds the project tree for a client. It holds root folders with their nested subfolders,
 * projects placed under their folder or at the top level, and each project's live branches nested
 * under the branch they were copied from. Folder nodes are registered by id while the folders are
 * built, and projects are then attached through that map, so the folders must be built first. Any
 * exception is logged and gives null.
 */
package app.handler;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectFolder;
import com.vp.vpserver.server.model.TWProjectFolderCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.user.LicenseHolder;
import core.log.Log2;
import core.model.ProjectNode;
import core.project.ProjectPathLookup;

public class ListProjectTree extends TaskHandler<Void, ProjectNode[]> {

	public ListProjectTree() {
		super(Void.class);
	}

	@Override
	protected ProjectNode[] handle(LicenseHolder session, Void input) {
		try {
			// temp holds top-level nodes only. folderMap holds every folder node, nested ones too,
			// keyed by folder id.
			List<ProjectNode> temp = new ArrayList<ProjectNode>();
			Map<Integer, ProjectNode> folderMap = new HashMap<Integer, ProjectNode>();
			// Load the root level folders
			TWProjectFolderCriteria folderCriteria = new TWProjectFolderCriteria();
			folderCriteria.parentId.isNull();
			folderCriteria.Name.order(true);
			TWProjectFolder[] folders = folderCriteria.listTWProjectFolder();
			for (TWProjectFolder f : folders) {
				ProjectNode node = this.buildFolderNode(f, folderMap);
				temp.add(node);
			}
			// Load the projects and attach them to their folders
			TWProjectCriteria crit = new TWProjectCriteria();
			crit.Name.order(true);
			crit.Deleted.eq(false);
			crit.status.ne((short) 1);
			TWProject[] projects = crit.listTWProject();
			for (int i = 0; i < projects.length; i++) {
				TWProject project = projects[i];
				ProjectNode projectNode = new ProjectNode();
				projectNode.setId(project.getTwId());
				projectNode.setName(project.getDisplayName());
				// -1 marks a project node; folders use -2 and branches use their own branch type.
				projectNode.setType(-1);
				projectNode.setChildren(this.buildBranchNodes(project.tWBranch.toArray(
					"BranchName"
				)));
				TWProjectFolder folder = project.getProjectFolder();
				if (folder == null) {
					temp.add(projectNode);
				} else {
					// Uses the node registered during the folder pass, which covers root folders
					// and every subfolder reached from them.
					ProjectNode parentNode = folderMap.get(folder.getId());
					ProjectNode[] children = parentNode.getChildren();
					if (children == null || children.length == 0) {
						parentNode.setChildren(new ProjectNode[]{projectNode});
					} else {
                        // Children are kept in an array, so appending copies it one slot larger.
                        // For example, 2 children become a new array of 3 with the project last.
                        ProjectNode[] newChildren = new ProjectNode[children.length + 1];
                        System.arraycopy(children, 0, newChildren, 0, children.length);
                        newChildren[newChildren.length - 1] = projectNode;
                        parentNode.setChildren(newChildren);
                    }
				}
			}
			// Only the top level is sorted. Children keep the order in which they were added,
			// which for projects is the name order of the query.
			temp.sort(new ProjectTreeNameComparator(this));
			return temp.toArray(new ProjectNode[temp.size()]);
		} catch (Exception ex) {
			Log2.error(ex);
		}
		return null;
	}

	/**
	 * Creates a folder node and registers it in folderMap. It then recurses depth-first, so every
	 * subfolder is registered before any project is attached.
	 */
	private ProjectNode buildFolderNode(TWProjectFolder folder, Map<Integer, ProjectNode> folderMap) {
		ProjectNode folderNode = new ProjectNode();
		folderNode.setId(String.valueOf(folder.getId()));
		folderNode.setName(folder.getName());
		folderNode.setType(-2);
		folderMap.put(folder.getId(), folderNode);
		TWProjectFolder[] subFolders = folder.subFolders.toArray();
		ProjectNode[] subFolderNodes = new ProjectNode[subFolders.length];
		for (int j = 0; j < subFolderNodes.length; j++) {
			subFolderNodes[j] = this.buildFolderNode(subFolders[j], folderMap);
		}
		folderNode.setChildren(subFolderNodes);
		return folderNode;
	}

	/**
	 * Turns a project's branches into a forest. Each non-deleted branch becomes a node keyed by
	 * its project dir. A branch whose copy-from path resolves and matches another branch's dir is
	 * moved under that branch and removed from the top-level list.
	 */
	private ProjectNode[] buildBranchNodes(TWBranch[] branches) {
		Map<String, ProjectNode> branchMap = new HashMap<String, ProjectNode>();
		List<ProjectNode> temp = new ArrayList<ProjectNode>();
		for (int k = 0; k < branches.length; k++) {
			TWBranch branch = branches[k];
			if (!branch.getDelete()) {
				ProjectNode branchNode = new ProjectNode();
				branchNode.setId(branch.getTwId());
				branchNode.setName(branch.getBranchName());
				branchNode.setType(branch.getBranchType());
				branchMap.put(branch.getProjectDir(), branchNode);
				temp.add(branchNode);
			}
		}
		// This pass runs over all branches, deleted ones too. A deleted branch has no node, so the
		// childNode check skips it.
		for (int l = 0; l < branches.length; l++) {
			TWBranch branch = branches[l];
			if (new ProjectPathLookup().find(branch.getCopyFromPath()) != null) {
				ProjectNode parentNode = branchMap.get(branch.getCopyFromPath());
				if (parentNode != null) {
					ProjectNode childNode = branchMap.get(branch.getProjectDir());
					if (childNode != null) {
						ProjectNode[] children = parentNode.getChildren();
						if (children == null || children.length == 0) {
                            parentNode.setChildren(new ProjectNode[]{childNode});
                        } else {
                            ProjectNode[] newChildren = new ProjectNode[children.length + 1];
                            System.arraycopy(children, 0, newChildren, 0, children.length);
                            newChildren[newChildren.length - 1] = childNode;
                            parentNode.setChildren(newChildren);
                        }
						temp.remove(childNode);
					}
				}
			}
		}
		return temp.toArray(new ProjectNode[temp.size()]);
	}
}
