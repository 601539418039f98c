/*
 * Creates and deletes branches and tags of a server project. createBranch checks the name, rejects
 * names already used in the project, validates the session and picks an unused folder under
 * {project}/{branch|tag}/{name}. It then has ProjectCreator build the project from a chosen
 * revision, or from the latest one, and calls copyFileInfos to rebuild that revision's file
 * records as revision 1 of the new branch. deleteBranch finds the branch by id within the project
 * and calls archiveDeletedBranch to move its folder into DeletedBranches under a unique "_deleted"
 * name. It then marks the row deleted, runs the update hooks in one transaction and subtracts its
 * disk usage. Most failures come back as an error message on the response.
 */
package app.branch;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchCriteria;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWFileInfo;
import com.vp.vpserver.server.model.TWFileInfoDAO;
import com.vp.vpserver.server.model.TWFileRevision;
import com.vp.vpserver.server.model.TWFileRevisionDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWProjectRevisionDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.uexceler.rest.ProjectResource;

import java.io.File;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.notify.AttachmentFiles;
import app.config.DiskUsageAccumulator;
import server.file.FilePaths;
import server.file.FileRecord;
import server.file.FileRollback;
import app.update.UeXcelerProjectHook;
import app.project.InstanceConfig;
import app.user.LicenseHolder;
import app.repository.ProjectHandle;
import app.repository.ProjectService;
import app.command.ProjectCreator;
import app.command.SessionValidator;
import app.command.TeamworkService;

import lib.io.FileUtil;
import shared.i18n.Messages;
import lib.io.FileCopier;
import lib.naming.NameValidator;
import core.protocol.BranchRequest;
import core.protocol.BranchResponse;
import shared.protocol.DeleteBranchRequest;
import shared.protocol.DeleteBranchResponse;
import lib.units.SizeUnits;
import common.util.IdGenerator;
import core.log.Log2;

public class BranchManager {
	/**
	 * Sub-folder for branches, both under the project folder and under DeletedBranches.
	 */
	private static final String BRANCH_FOLDER = "branch";
	/**
	 * Sub-folder for tags (type 1), used in the same two places as the branch folder.
	 */
	private static final String TAG_FOLDER = "tag";

	/**
	 * Each early exit returns the response with an error set; an error-free response means the
	 * branch folder, its revision 1 and its file records were all created. The checks run in
	 * order: name syntax, deleted handle, duplicate name, session. Only then are the folder,
	 * project file and database rows made.
	 */
	public BranchResponse createBranch(TeamworkService service, LicenseHolder license, BranchRequest request, ProjectHandle ph) {
		Log2.trace("createBranch");
		BranchResponse response = new BranchResponse();

		String username = null;
		TWProject dbProject = ph.getProject();
		String branchName = request.getName().trim();
		int type = request.getType();
		int fromRev = request.getFromRevision();
		// Only type 1 counts as a tag; any other value is handled as a branch in messages and in
		// the folder choice.
		String typeName = (type == 1 ? "Tag" : "Branch");

		if (NameValidator.isValidName(branchName, true)) {

			// When the handle is deleted, the message depends on whether the handle points at a
			// branch or at the project itself.
			if (ph.isDeleted()) {
				String msg = "";
				if (ph.getBranch() != null) {
					msg += "The working branch was deleted.";
				} else {
					msg += "The project has been deleted.";
				}
				response.setError(msg);
				return response;
			} else {
				try {
					// The lookup matches the exact name within this project and also finds rows
					// flagged as deleted, so such a name is refused with its own message.
					TWBranch branch = findBranchByName(dbProject, branchName);
					if (branch != null) {
						if (branch.getDelete()) {
							response.setError("The branch name is already used by a deleted branch, which is reserved for keeping history. Please provide another name.");
						} else {
							response.setError(typeName +  " \"" + branchName + "\" already exist.");
						}
						return response;
					}
				} catch (Exception e) {
					Log2.error(e);
					response.setError(e+"");
					return response;
				}
			}
			// The session is checked only after the name checks, so a bad or duplicate name is
			// reported first.
			String error = SessionValidator.validate(license);
			if (error != null) {
				response.setError(error);
				return response;
			}

			username = license.getUserName();

			String projectId = request.getProjectId();
			String copyFrom = dbProject.getName();
			String[] backErr = {null};

			String folder = BRANCH_FOLDER;
			if (type == 1) {
				folder = TAG_FOLDER; // Save to different folder
			}

			//projectDir is {projectname}/{branch|tag}/{branchname}
			String projectDir = copyFrom + File.separator + folder + File.separator + branchName;
			try {
				String serverPath = service.getServerHome();
				File pfile = new File(serverPath, projectDir);
				String pname = projectDir;
				// A taken folder gets a number appended with no separator: if "proj/branch/dev"
				// exists, "dev2", then "dev3" and so on are tried until one is free. A failure
				// here is only logged and the unnumbered path is kept.
				int index = 2;
				if (pfile.exists()) {
					do {
						pname = projectDir + (index++);
						pfile = new File(serverPath, pname);
					}
					while (pfile.exists()); //find an unused folder name
				}
				projectDir = pname;
			} catch (Exception e) {
				Log2.error(e);
			}
			String[] dir = {null};
			// The service reports through the one-element arrays: backErr[0] holds an error
			// message and dir[0] the created directory path.
			service.createProjectDirectory(projectDir, copyFrom, backErr, dir);

			if (backErr[0] == null) {
				if (dir[0] != null && !dir[0].trim().equals("")) {
					File projectFile = null;
					try {
						// A positive fromRev asks for that revision's file, and a missing file
						// ends with an error. An exception here is only logged, and the code below
						// then falls back to the latest revision.
						if (fromRev > 0) {
							projectFile = service.getFileForVersion(license, projectId, service.getProjectSmallestDateTime(ph), fromRev, backErr);
							if (projectFile == null || !projectFile.exists()) {
								response.setError("Copy from revision fail.\nFile \"" + projectFile + "\" does not exist.");
								return response;
							}
						}
					} catch (Exception e) {
						Log2.error(e);
					}
					if (projectFile == null || !projectFile.exists()) {
						// fromRev is reset to the latest revision so that copyFileInfos later
						// reads file records from the same revision as the copied project file.
						fromRev = ph.getLatestRevision();
						try {
							projectFile = service.getProjectFile(license, projectId, backErr);
						} catch (PersistentException e) {
							Log2.error(e);
						}
					}
					if (backErr[0] == null) {
						// The free space required is twice the project file size, but never below
						// 50 MiB. A 40 MiB file needs 80 MiB, and a 10 MiB file needs 50 MiB.
						long spaceNeeded = Math.max(50 * 1024L * 1024L, (projectFile != null ? projectFile.length() : 0L) * 2L);
						if ((new File(dir[0])).getFreeSpace() < spaceNeeded) {
							response.setError("Not enough disk space in server, action abort.");
							return response;
						}

						// The same generated id goes to ProjectCreator and is then used to look up
						// the new branch row below.
						String projectUid = IdGenerator.generate();
						boolean success = false;
						if (projectFile != null && projectFile.exists()) {
							ProjectCreator creator = new ProjectCreator();
							success = creator.createProject(dbProject, ph, dir[0], username, projectFile, projectUid, branchName, type, fromRev, ph.getProjectDir(), license);
						} else {
							response.setError("Get project file error, path: " + projectFile);
							return response;
						}
						if (!success) {
							response.setError("Create project file error, copy from path: " + projectFile);
							return response;
						}
						long vppTime = Calendar.getInstance().getTime().getTime();
						try {
							TWBranch newBranch = ProjectService.findBranch(projectUid, false);

							//add revision table
							TWProjectRevision revision = TWProjectRevisionDAO.createTWProjectRevision();
							revision.settWBranch(newBranch);
							revision.setRevision(1);
							revision.setCheckInUserName(username);
							revision.setCheckInTime(new Timestamp(System.currentTimeMillis()));
							revision.setVppRevision(1);
							TWProjectRevisionDAO.save(revision);

							// The revision must already be saved here, because each copied file
							// revision refers to it.
							copyFileInfos(ph, newBranch, revision, fromRev, service);

							if (InstanceConfig.isCloudOrEmbedded()) {
								DiskUsageAccumulator disk = InstanceConfig.getInstance().getEmbeddedServer();
								// the usage joins the caller's transaction when one is open (as in
								// DiagramLookup.createBranch), else it is written in its own
								boolean joined = DiskUsageAccumulator.isTransactionInProgress();
								disk.scheduleBranchDiskUsage(newBranch, newBranch.getVersion(), joined);
								// The estimate is 1024 plus 512 per user entry plus 1024 per group
								// entry. For example, 3 users and 2 groups give 1024 + 1536 + 2048
								// = 4608, which is then converted with SizeUnits.toKilobytes.
								long newSize = 1024L + 512L * newBranch.vPUser_TWProjects.size() + 1024L * newBranch.vPUserGroup_TWProjects.size();
								disk.accumulateBranchDiskUsage(newBranch, SizeUnits.toKilobytes(newSize), 'p', joined);
							}

							ProjectResource.branchChanged(dbProject.getTwId());
						} catch (Exception e) {
							Log2.error(e);
							// Only the exception class reaches the caller; the full error is in
							// the log.
							response.setError("" + e.getClass());
						}
					} else {
						response.setError(backErr[0]);
					}
				} else {
					response.setError("Project directory error.");
				}
			} else {
				response.setError(backErr[0]);
			}

		} else {
			// The message depends on what the validator returns. With null it names the whole
			// branch name, with one character it names that character, and with more it appends
			// each one after a space. For example, '/' and '*' give "... characters - / *".
			char[] invalids = NameValidator.getInvalidChars(branchName, true);
			String buf = "";
			if (invalids == null) {
				buf = Messages.getInstance().translate("Invalid branch name") + " - " + branchName;
			} else if (invalids.length == 1) {
				buf = Messages.getInstance().translate("The branch name contains invalid character") + " - " + invalids[0];
			} else {
				buf = Messages.getInstance().translate("The branch name contains invalid characters") + " -";
				for (char c : invalids) {
					buf += (" " + c);
				}
			}
			response.setError(buf);
			return response;
		}
		return response;
	}

	/**
	 * Joins the branch criteria to the project by TwId with an exact name match, and returns the
	 * first match or null.
	 */
	private TWBranch findBranchByName(TWProject dbProject, String branchName) throws PersistentException {
		TWBranchCriteria criteria = new TWBranchCriteria();
		TWProjectCriteria co = criteria.createTWProjectCriteria();
		co.TwId.eq(dbProject.getTwId());
		criteria.BranchName.eq(branchName);
		TWBranch[] branch = criteria.listTWBranch();
		if(branch !=null && branch.length > 0){
			return branch[0];
		}
		return null;
	}

	/**
	 * Recreates the source revision's file tree for the new branch. Each non-deleted record
	 * becomes a new TWFileInfo at revision 1 with one 'C' file revision, and each file's stored
	 * content is copied under a new path. Parent links are restored afterwards.
	 */
	private void copyFileInfos(ProjectHandle ph, TWBranch newBranch, TWProjectRevision revision, int revId, TeamworkService service)
	throws PersistentException {
		FileRollback fileRollback = FileRollback.create(ph.getProject(), ph);
		// The rollback is positioned at the source revision, so the records it lists reflect that
		// revision rather than the latest one.
		fileRollback.setRevision(revId);

		FileRecord[] originalFileInfos = fileRollback.getFileInfos(false);
		// With no records, the branch keeps its revision 1 with no file entries.
		if (originalFileInfos == null || originalFileInfos.length == 0) {
			return;
		}
		//map new file info id, parent id
		Map<TWFileInfo, String> setParent = new HashMap<TWFileInfo, String>();
		Map<String, TWFileInfo> newInfoMap = new HashMap<String, TWFileInfo>();

		//copy all file actions
		for (FileRecord fileInfo : originalFileInfos) {
			if (fileInfo.isDeleted()) {
				// Deleted records are skipped, so any child of one gets the "parent id not found"
				// warning in the second pass.
				continue; // here we are not recovering deleted items
			}

			String originalParentId = null;
			FileRecord parent = fileInfo.getParent();
			if (parent != null) {
				originalParentId = parent.getId();
			}

			String id = fileInfo.getId();
			//new file info
			TWFileInfo newInfo = TWFileInfoDAO.createTWFileInfo();
			// The new record keeps the original id; the second pass relies on this to find parents
			// by their old ids.
			newInfo.setTwId(id);
			newInfo.settWProject(null);
			newInfo.settWBranch(newBranch);
			newInfo.setRevision(1);
			newInfo.setDirectory(fileInfo.isDirectory());
			newInfo.setCurrentName(fileInfo.getName());
			newInfo.setCurrentChecksum(fileInfo.getChecksum());
			newInfo.setCurrentSize(fileInfo.getSize());
			TWFileInfoDAO.save(newInfo);

			if (!fileInfo.isDirectory()) {
				// The record was saved before its id is read; that id becomes the file's storage
				// path in the new branch.
				String projectFileInfoId = newInfo.getId() + "";


				// copy to new folder
				File oldFile = new File(FilePaths.getRevisionFilePath(service.getProjectPath(ph.getProjectDir()), fileInfo.getPathInServer(), fileInfo.getRevision()));
				File newFile = new File(FilePaths.getRevisionFilePath(service.getProjectPath(newBranch.getProjectDir()), projectFileInfoId, 1));

				newFile.getParentFile().mkdirs();
				FileCopier.copyFile(oldFile, newFile);
				newInfo.setPathInServer(projectFileInfoId);
				// A second save stores the path that could only be set once the id was known.
				TWFileInfoDAO.save(newInfo);
			}
			//record this info
			newInfoMap.put(id, newInfo);

			TWFileRevision newRevision = TWFileRevisionDAO.createTWFileRevision();
			newRevision.settWFileInfo(newInfo);
			newRevision.settWProjectRevision(revision);
			newRevision.setRevision(1);
			// Every copied entry is recorded with action 'C'.
			newRevision.setAction("" + 'C');
			newRevision.setChecksum(fileInfo.getChecksum());
			newRevision.setSize(fileInfo.getSize());
			TWFileRevisionDAO.save(newRevision);

			//record parent
			if (originalParentId != null) {
				setParent.put(newInfo, originalParentId);
			}

		}

		//set parent for all new file info
		Set<Entry<TWFileInfo, String>> entrySet = setParent.entrySet();
		// Parents are set only when the old parent id was copied too; otherwise a warning is
		// logged and the record keeps no parent.
		for (Entry<TWFileInfo, String> entry : entrySet) {
			TWFileInfo newFileInfo = entry.getKey();
			String oldPId = entry.getValue();
			TWFileInfo newPFileInfo = newInfoMap.get(oldPId);
			if (newPFileInfo != null) {
				newFileInfo.setCurrentParent(newPFileInfo);
				TWFileInfoDAO.save(newFileInfo);
			} else {
				Log2.warn("create branch, parent id not found: " + oldPId);
			}
		}
	}


	/**
	 * The folder is archived first and the row is flagged only when that move succeeded. A locked
	 * folder therefore leaves the branch untouched and returns archiveDeletedBranch's message.
	 */
	public DeleteBranchResponse deleteBranch(TeamworkService service, LicenseHolder license, DeleteBranchRequest delReq, ProjectHandle ph) {
		Log2.trace("deleteBranch");
		DeleteBranchResponse response = new DeleteBranchResponse();

		TWProject dbProject = ph.getProject();

		try {
			// The branch is matched by its id and must belong to this project.
			TWBranch dbBranch = findBranchByTwId(dbProject, delReq.getBranchId());
			if (dbBranch != null) {
				String typeName = (dbBranch.getBranchType() == 1 ? "Tag" : "Branch");
				if (dbBranch.getDelete()) {
					response.setError(typeName + " \"" + dbBranch.getBranchName() + "\" already deleted.");
				} else {
					String msg = archiveDeletedBranch(dbBranch);
					if (msg == null) {
						// The deleted row also loses its publisher flag.
						dbBranch.setDelete(true);
						dbBranch.setPublisher(false);

						AttachmentFiles.onBranchDeleted(license, null, dbBranch);

						// The usage is read before saving so it can be subtracted from the
						// organization below.
						long diskSpace = dbBranch.getProjectDiskUsage() + dbBranch.getFileDiskUsage();
						try {
							// A failed save only sets the error; the hooks and usage update still
							// run.
							TWBranchDAO.save(dbBranch);
						} catch (PersistentException e) {
							Log2.error(e);
							response.setError(e+"");
						}

						PersistentTransaction projectTransaction = null;
						try
						{
							// Both hooks run in one transaction. On failure it is rolled back and
							// the exception rethrown to the outer catch, which then skips the
							// usage update and the change notice.
							projectTransaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

							UeXcelerProjectHook.branchDeleted(dbProject, dbBranch.getTwId(), license.getUserId());
							UeXcelerProjectHook.removeBranches(dbProject, new String[]{dbBranch.getTwId()});

							projectTransaction.commit();
						}
						catch (PersistentException e)
						{
							if (projectTransaction != null) {
								projectTransaction.rollback();
							}
							throw e;
						}

						if (InstanceConfig.isCloudOrEmbedded()) {
							// reduce from organization
							InstanceConfig.getInstance().getEmbeddedServer().accumulateOrganizationDiskUsage(-diskSpace, false);
						}
						ProjectResource.branchChanged(dbProject.getTwId());
					} else {
						response.setError(msg);
					}
				}
			} else {
				response.setError("Branch or Tag \"" + delReq.getBranchId() + "\" does not exist.");
			}
		} catch (Exception e) {
			Log2.error(e);
			response.setError(e+"");
		}

		return response;
	}

	/**
	 * Returns null once the branch folder has been moved aside, or a message if it cannot be
	 * moved. The branch name is changed to the archive name even when the final move into
	 * DeletedBranches fails, and in that case the project path stays unchanged.
	 */
	private String archiveDeletedBranch(TWBranch branch) {
		// Both the branch and project paths are resolved against the current organization's
		// repository folder.
		String relativeFolder = InstanceConfig.getCurrentOrganization().getRepositoryFolder();
		String branchFolder = NameValidator.resolvePath(branch.getProjectDir(), relativeFolder, false);
		File branchDir = new File(branchFolder);
		TWProject dbProject = branch.gettWProject();
		String projectFolder = NameValidator.resolvePath(dbProject.getProjectDir(), relativeFolder, false);
		// Archived folders go under DeletedBranches, then the tag or branch sub-folder.
		File deletedFolder = new File(projectFolder, "DeletedBranches");
		if (!deletedFolder.exists()) {
			deletedFolder.mkdir();
		}
		File branchTypeDir = null;
		if (branch.getBranchType() == 1) {
			branchTypeDir = new File(deletedFolder, TAG_FOLDER);
		} else {
			branchTypeDir = new File(deletedFolder, BRANCH_FOLDER);
		}
		if (!branchTypeDir.exists()) {
			branchTypeDir.mkdir();
		}
		//check existing branch name
		String originalName = branch.getBranchName();
		// A unique archive name is searched for. For "dev", "dev_deleted" is tried first, then
		// "dev_deleted2", "dev_deleted3" and so on. A name counts as taken if a branch row of the
		// project has it or a folder of that name exists. The query narrows candidates by a
		// case-insensitive prefix, but the check itself uses an exact comparison.
		String deletedName = originalName + "_deleted";
		String currentBranchName = deletedName;
		int number = 1;
		try {
			TWBranchCriteria criteria = new TWBranchCriteria();
			TWProjectCriteria primary = criteria.createTWProjectCriteria();
			primary.Id.eq(branch.gettWProject().getId());
			criteria.BranchName.ilike(currentBranchName + "%");
			criteria.BranchName.order(true);
			TWBranch[] deletedBranches = criteria.listTWBranch();
			boolean findNew = false;
			do {
				findNew = false;
				for (TWBranch deletedBranch : deletedBranches) {
					if (currentBranchName.equals(deletedBranch.getBranchName())) {
						findNew = true; // in-memory check.
						break;
					}
				}
				if (!findNew) {
					//check file system (to make sure the deleted folder does not exist)
					File folderInDeleted = new File(branchTypeDir, currentBranchName);
					if (folderInDeleted.exists()) {
						findNew = true;
					}
				}
				if (findNew) {
					number ++;
					currentBranchName = deletedName + number;
				}
			}
			while (findNew);
		} catch (PersistentException e) {
			Log2.error(e);
		}

		// The folder is first renamed next to itself, to "dev_2", or "dev_3" and onward if that
		// exists. A failed rename here means the folder cannot be moved, and nothing is changed.
		File tempDir = new File(branchDir.getParentFile(), branchDir.getName() + "_2");
		if (tempDir.exists()) {
			int n = 3;
			do {
				tempDir = new File(branchDir.getParentFile(), branchDir.getName() + "_" + n);
				n++;
			} while (tempDir.exists());
		}
		Log2.info("Delete branch: try to move " + branchDir.getAbsolutePath() + " to " + tempDir.getAbsolutePath());

		if (branchDir.renameTo(tempDir)) {
			branch.setBranchName(currentBranchName);
			File finalFolder = new File(branchTypeDir, currentBranchName);
			boolean success = tempDir.renameTo(finalFolder);
			if (!success) {
				// When a direct rename fails, the folder is copied and the temporary one removed
				// only after the copy succeeds.
				success = FileUtil.copyDirectory(tempDir, finalFolder);
				if (success) {
					FileUtil.deleteTree(tempDir);
				}
			}
			if (success) {
				// The stored project path becomes relative to the repository folder and is updated
				// only when the folder really arrived.
				String projectDir = NameValidator.toRelativePath(finalFolder.getAbsolutePath(), relativeFolder, true);
				branch.setProjectDir(projectDir);
			}

			return null;
		} else {
			Log2.warn("Move failed");
		}
		return "Folder " + branchDir.getAbsolutePath() + " is locked, please restart the VP Server and try to delete again.";
	}

	/**
	 * Matches the branch's own id and requires it to belong to the given project; the first match
	 * is returned, or null.
	 */
	private TWBranch findBranchByTwId(TWProject dbProject, String branchId) throws PersistentException {
		TWBranchCriteria criteria = new TWBranchCriteria();
		criteria.TwId.eq(branchId);
		TWProjectCriteria pc = criteria.createTWProjectCriteria();
		pc.TwId.eq(dbProject.getTwId());
		TWBranch[] branch = criteria.listTWBranch();
		if(branch != null && branch.length > 0){
			return branch[0];
		}
		return null;
	}
}
