package app.merge;

import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWFileInfo;
import com.vp.vpserver.server.model.TWFileInfoDAO;
import com.vp.vpserver.server.model.TWFileRevision;
import com.vp.vpserver.server.model.TWFileRevisionDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevisionDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.Query;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.command.CommitNotifier;
import app.command.FileHistories;
import app.command.ProjectLog;
import app.command.TeamworkService;
import app.config.DiskUsageAccumulator;
import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import app.user.LicenseHolder;
import common.util.IdGenerator;
import core.log.Log2;
import core.model.ImportException;
import core.model.ProjectSource;
import core.protocol.MergeResult;
import core.protocol.MergeTwFileRequest;
import core.protocol.MergeTwFileResult;
import core.util.FileHasher;
import lib.io.DiffFile;
import lib.io.FileUtil;
import lib.modelfile.ModelRoot;
import lib.revision.RevisionMetadata;
import lib.units.SizeUnits;
import server.file.FilePaths;

/**
 * A client's commit to a trunk or branch, written as its next revision: the revision's record, its
 * files in the yyyyMM folder of the commit (a new project file name.v&lt;revision&gt;.vpp, and
 * the change set name.v&lt;revision&gt;.dif, its check-in log), then its disk usage is counted and
 * the change summary mailed to the project's watchers. Commits are written one at a time.
 */
public class RevisionCommit {

	private static final Object LOCK = new Object();

	private final TeamworkService repository;
	private final LicenseHolder holder;
	private final ProjectHandle project;
	private final String comment;
	private final String[] editionPath;
	private final long time = System.currentTimeMillis();
	/** The file commit's action (C, M or D) and the content it stores (null for none). */
	private String fileAction;
	private byte[] fileData;

	/**
	 * @param project a trunk or branch that the session may read
	 */
	public RevisionCommit(TeamworkService repository, LicenseHolder holder, ProjectHandle project, String comment) {
		this.repository = repository;
		this.holder = holder;
		this.project = project;
		this.comment = comment;
		this.editionPath = new String[] { project.getBranch() == null ? null : project.getName() };
	}

	/**
	 * Merges an uploaded project file into the latest revision's (see ProjectMerger.merge) as the
	 * next revision; the answer has the revision's check-in log as ProjectLog reads it.
	 */
	public MergeResult mergeProject(byte[] upload) throws PersistentException, IOException, ImportException {
		MergeResult result = new MergeResult();
		int revision;
		ProjectSource source;
		synchronized (LOCK) {
			int latest = project.getLatestRevision();
			source = FileHistories.createSource(holder, project.getProject().getName(), latest, null, 0, null, repository);
			File latestFile = latest == 0 ? null : source.getFile(latest, editionPath);
			if (latestFile == null) {
				result.setErrorMessage("The project file of the latest revision cannot be found.");
				return result;
			}
			revision = latest + 1;
			File folder = monthFolder();
			File model = new File(folder, project.getName() + ".v" + revision + ".vpp");
			File uploaded = File.createTempFile("upload", ".vpp");
			File diff = File.createTempFile("diff", ".vppdif");
			try {
				Files.write(uploaded.toPath(), upload);
				RevisionMetadata info = new RevisionMetadata();
				info.setProjectId(project.getId());
				info.setRevision(revision);
				info.setUser(holder.getEmail());
				info.setTime(time);
				info.setComment(comment);
				ProjectMerger.merge(latestFile, uploaded, model, DiffFile.create(diff), info);
				write(revision, revision, diff, null);
			} catch (IOException | ImportException | PersistentException | RuntimeException e) {
				model.delete();
				throw e;
			} finally {
				uploaded.delete();
				diff.delete();
			}
		}
		committed(revision, 0);
		result.setRevision(revision);
		File log = source.getDataFile(revision, editionPath);
		if (log != null) {
			result.setLog(new ProjectLog(repository).readProjectLog(null, log.getPath(), revision, false, false, false, false, false, false));
		}
		return result;
	}

	/**
	 * Stores a new content of a teamwork file (or a new file or folder, or that it is deleted) as
	 * the next revision, which keeps the project file of the latest one.
	 */
	public MergeTwFileResult mergeFile(MergeTwFileRequest request) throws PersistentException, IOException {
		MergeTwFileResult result = new MergeTwFileResult();
		byte[] data = request.getData();
		int revision;
		synchronized (LOCK) {
			TWProjectRevision latest = revisionRecord(project.getLatestRevision());
			TWFileInfo info = request.getFileId() == null ? null : findFile(request.getFileId());
			TWFileInfo parent = request.getParentId() == null ? null : findFile(request.getParentId());
			if (latest == null) {
				result.setErrorMessage("The project has no revision.");
			} else if (request.getParentId() != null && (parent == null || !parent.getDirectory())) {
				result.setErrorMessage("The folder " + request.getParentId() + " does not exist.");
			} else if (info == null && request.isDelete()) {
				result.setErrorMessage("The file " + request.getFileId() + " does not exist.");
			} else if (info == null && request.getName() == null) {
				result.setErrorMessage("A new file needs a name.");
			} else if (info != null && parent != null && isWithin(parent, info)) {
				result.setErrorMessage("The folder " + request.getFileId() + " cannot be moved into itself or its own subfolder.");
			}
			if (result.getErrorMessage() != null) {
				return result;
			}
			revision = latest.getRevision() + 1;
			File diff = File.createTempFile("diff", ".vppdif");
			try {
				DiffFile changes = DiffFile.create(diff);
				info = storeFile(info, parent, request, data, changes);
				changes.write(new ModelRoot());
				write(revision, latest.getVppRevision(), diff, info);
			} finally {
				diff.delete();
			}
			result.setFileId(info.getTwId());
		}
		committed(revision, request.isDelete() || request.isDirectory() ? 0 : data.length);
		result.setRevision(revision);
		return result;
	}

	/**
	 * The file record with its new revision, and its content stored (a folder or a deleted file has
	 * none); the change goes into changes.
	 */
	private TWFileInfo storeFile(TWFileInfo info, TWFileInfo parent, MergeTwFileRequest request, byte[] data, DiffFile changes)
			throws PersistentException, IOException {
		char action = info == null ? 'c' : request.isDelete() ? 'd' : 'u';
		if (info == null) {
			info = TWFileInfoDAO.createTWFileInfo();
			info.setTwId(request.getFileId() != null ? request.getFileId() : IdGenerator.generate());
			info.setDirectory(request.isDirectory());
			info.settWProject(project.getProject());
			info.settWBranch(project.getBranch());
		}
		if (request.getName() != null) {
			info.setCurrentName(request.getName());
		}
		if (parent != null) {
			info.setCurrentParent(parent);
		}
		info.setRevision(info.getRevision() + 1);
		boolean content = action != 'd' && !info.getDirectory();
		info.setCurrentChecksum(content ? FileHasher.hashBytes(data) : null);
		info.setCurrentSize(content ? data.length : 0);
		String path = info.getCurrentName();
		for (TWFileInfo folder = info.getCurrentParent(); folder != null; folder = folder.getCurrentParent()) {
			path = folder.getCurrentName() + "/" + path;
		}
		changes.addEntry(action, info.getTwId(), path);
		fileAction = action == 'c' ? "C" : action == 'd' ? "D" : "M";
		fileData = content ? data : null;
		return info;
	}

	/**
	 * Writes the change set as name.v&lt;revision&gt;.dif and the revision's record (with the file
	 * record of a file commit), the revision becoming the version of the trunk or branch, in a
	 * transaction of their own unless one is in progress.
	 */
	private void write(int revision, int vppRevision, File diff, TWFileInfo file) throws PersistentException, IOException {
		File log = new File(monthFolder(), project.getName() + ".v" + revision + ".dif");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(log));
		try {
			zip.putNextEntry(new ZipEntry("diff.vppdif"));
			FileUtil.copyToStream(diff, zip);
			zip.closeEntry();
		} finally {
			zip.close();
		}
		PersistentTransaction transaction = DiskUsageAccumulator.isTransactionInProgress() ? null
				: VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		File stored = null;
		try {
			TWProjectRevision record = TWProjectRevisionDAO.createTWProjectRevision();
			if (project.getBranch() != null) {
				record.settWBranch(project.getBranch());
			} else {
				record.settWProject(project.getProject());
			}
			record.setRevision(revision);
			record.setVppRevision(vppRevision);
			record.setCheckInUserName(holder.getEmail());
			record.setCheckInDescription(comment);
			record.setCheckInTime(new Timestamp(time));
			TWProjectRevisionDAO.save(record);
			if (project.getBranch() != null) {
				project.getBranch().setVersion(revision);
				TWBranchDAO.save(project.getBranch());
			} else {
				project.getProject().setVersion(revision);
				TWProjectDAO.save(project.getProject());
			}
			if (file != null) {
				stored = storeRevision(file, record);
			}
			if (transaction != null) {
				transaction.commit();
			}
		} catch (PersistentException | IOException | RuntimeException e) {
			if (transaction != null) {
				transaction.rollback();
			}
			log.delete();
			if (stored != null) {
				stored.delete();
			}
			throw e;
		}
	}

	/**
	 * Saves the file record and its revision; the content goes to files/&lt;id&gt;/&lt;file
	 * revision&gt; under the trunk or branch folder.
	 *
	 * @return the file written; null when there is no content
	 */
	private File storeRevision(TWFileInfo info, TWProjectRevision record) throws PersistentException, IOException {
		TWFileInfoDAO.save(info);
		if (info.getPathInServer() == null) {
			info.setPathInServer(String.valueOf(info.getId()));
			TWFileInfoDAO.save(info);
		}
		File stored = null;
		if (fileData != null) {
			stored = new File(FilePaths.getRevisionFilePath(repository.getProjectPath(project.getProjectDir()), info.getPathInServer(), info.getRevision()));
			stored.getParentFile().mkdirs();
			Files.write(stored.toPath(), fileData);
		}
		TWFileRevision revision = TWFileRevisionDAO.createTWFileRevision();
		revision.settWFileInfo(info);
		revision.settWProjectRevision(record);
		revision.setRevision(info.getRevision());
		revision.setAction(fileAction);
		revision.setChecksum(info.getCurrentChecksum());
		revision.setSize(info.getCurrentSize());
		TWFileRevisionDAO.save(revision);
		return stored;
	}

	/**
	 * Counts the revision's files (and the bytes of a stored file) into the disk usage of the trunk
	 * or branch, and mails the change summary to the project's watchers. The revision stays when
	 * either fails (which is logged).
	 */
	private void committed(int revision, long fileBytes) {
		try {
			count(revision, fileBytes);
			File log = new File(monthFolder(), project.getName() + ".v" + revision + ".dif");
			new CommitNotifier().sendCommitNotification(project.getProject(), log, revision, holder.getUserInfoId(), comment);
		} catch (PersistentException | RuntimeException e) {
			Log2.error(e);
		}
	}

	private void count(int revision, long fileBytes) throws PersistentException {
		if (InstanceConfig.isCloudOrEmbedded()) {
			DiskUsageAccumulator disk = InstanceConfig.getInstance().getEmbeddedServer();
			boolean joined = DiskUsageAccumulator.isTransactionInProgress();
			if (project.getBranch() != null) {
				disk.scheduleBranchDiskUsage(project.getBranch(), revision, joined);
				disk.accumulateBranchDiskUsage(project.getBranch(), SizeUnits.toKilobytes(fileBytes), 'f', joined);
			} else {
				disk.scheduleProjectDiskUsage(project.getProject(), revision, joined);
				disk.accumulateProjectDiskUsage(project.getProject(), SizeUnits.toKilobytes(fileBytes), 'f', joined);
			}
		}
	}

	private File monthFolder() {
		File folder = new File(project.resolvePath(InstanceConfig.getCurrentOrganization().getRepositoryFolder()),
				new SimpleDateFormat("yyyyMM").format(new Date(time)));
		folder.mkdirs();
		return folder;
	}

	private TWProjectRevision revisionRecord(int revision) throws PersistentException {
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		if (project.getBranch() != null) {
			criteria.tWBranchId.eq(project.getBranch().getId());
		} else {
			criteria.tWProjectId.eq(project.getProject().getId());
		}
		criteria.Revision.eq(revision);
		return criteria.uniqueTWProjectRevision();
	}

	/** Whether folder is file or lies somewhere under it. */
	private static boolean isWithin(TWFileInfo folder, TWFileInfo file) {
		for (TWFileInfo f = folder; f != null; f = f.getCurrentParent()) {
			if (f == file || f.getTwId().equals(file.getTwId())) {
				return true;
			}
		}
		return false;
	}

	/** The teamwork file of that id in the trunk or branch; null when there is none. */
	private TWFileInfo findFile(String twId) throws PersistentException {
		Query query = VPServerDesignPersistentManager.instance().getSession().createQuery("from " + TWFileInfo.class.getName()
				+ " f where f.TwId = :id and " + (project.getBranch() != null ? "f.tWBranch = :owner" : "f.tWProject = :owner and f.tWBranch is null"));
		query.setParameter("id", twId);
		query.setParameter("owner", project.getBranch() != null ? (Object) project.getBranch() : project.getProject());
		List<?> files = query.list();
		return files.isEmpty() ? null : (TWFileInfo) files.get(0);
	}
}
