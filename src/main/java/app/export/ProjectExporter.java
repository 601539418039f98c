package app.export;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPOrganization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.orm.PersistentException;

import app.admin.OrganizationBackupService;
import app.project.InstanceConfig;
import app.session.ContentRepository;
import lib.io.FileUtil;
import lib.naming.NameValidator;

/**
 * Exports the projects of the current organization into the organization's backup folder (see
 * OrganizationBackupService.getOrganizationFolder) as Projects_for_export: a copy of the Projects
 * folder of the organization's repository, or the folder itself when it is moved. A moved folder
 * leaves an empty Projects folder holding projects_moved.txt, which
 * RollbackArchiveOrganizationService looks for to move it back. With the content repository, its
 * store of the organization goes into ContentRepository beside it.
 */
public class ProjectExporter {

	private static final String EXPORT_NAME = "Projects_for_export";
	private static final String MOVED_FLAG = "projects_moved.txt";
	/** The folder of the backup that holds the organization's content repository. */
	public static final String CONTENT_REPOSITORY = "ContentRepository";

	private boolean moveProjectDir;

	/** Whether the Projects folder is moved rather than copied; a move exports all projects, uncompressed. */
	public void setMoveProjectDir(boolean moveProjectDir) {
		this.moveProjectDir = moveProjectDir;
	}

	/**
	 * @throws UncheckedIOException when the projects cannot be exported
	 */
	public void export(ExportOptions options) {
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		File projects = new File(org.getRepositoryFolder(), "Projects");
		File backup = OrganizationBackupService.getOrganizationFolder(org.getDomain());
		File target = new File(backup, EXPORT_NAME);
		File zip = new File(backup, EXPORT_NAME + ".zip");
		try {
			backup.mkdirs();
			if (options.isOverwrite() || moveProjectDir) {
				FileUtil.deleteTree(target);
				Files.deleteIfExists(zip.toPath());
			}
			if (moveProjectDir) {
				move(projects, target);
				projects.mkdirs();
				Files.write(new File(projects, MOVED_FLAG).toPath(),
						String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
			} else {
				copy(projects, target, options.getProjectIds());
				if (options.isCompress()) {
					compress(target, zip);
					FileUtil.deleteTree(target);
				}
			}
			if (options.isContentRepository()) {
				exportContentRepository(org.getId(), new File(backup, CONTENT_REPOSITORY));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot export the projects of " + org.getDomain(), e);
		}
	}

	/**
	 * Copies the organization's store of the content repository (its models, form submissions and
	 * attachments), as the content repository keeps it, into the folder.
	 */
	private static void exportContentRepository(int orgId, File target) throws IOException {
		File store = ContentRepository.store(orgId);
		FileUtil.deleteTree(target);
		if (store.isDirectory() && !FileUtil.copyDirectory(store, target)) {
			throw new IOException("Cannot copy " + store + " to " + target);
		}
	}

	private static void move(File source, File target) throws IOException {
		if (!source.exists()) {
			target.mkdirs();
			return;
		}
		try {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			// another file store: copy, then remove the original
			if (!FileUtil.copyDirectory(source, target)) {
				throw new IOException("Cannot copy " + source + " to " + target);
			}
			FileUtil.deleteTree(source);
		}
	}

	// all projects, or the folders of the given ones kept at their places below the Projects folder
	private static void copy(File projects, File target, String[] projectIds) throws IOException {
		if (projectIds == null) {
			if (projects.exists() && !FileUtil.copyDirectory(projects, target)) {
				throw new IOException("Cannot copy " + projects + " to " + target);
			}
			return;
		}
		String repository = InstanceConfig.getCurrentOrganization().getRepositoryFolder();
		String base = projects.getCanonicalPath() + File.separator;
		for (String projectId : projectIds) {
			TWProject project;
			try {
				project = TWProjectDAO.loadByTwId(projectId);
			} catch (PersistentException e) {
				throw new IOException("Cannot read project " + projectId, e);
			}
			if (project == null || project.getProjectDir() == null) {
				continue;
			}
			File folder = new File(NameValidator.resolvePath(project.getProjectDir(), repository, false));
			String path = folder.getCanonicalPath();
			if (!path.startsWith(base) || !folder.exists()) {
				continue;
			}
			if (!FileUtil.copyDirectory(folder, new File(target, path.substring(base.length())))) {
				throw new IOException("Cannot copy " + folder);
			}
		}
	}

	private static void compress(File folder, File zip) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			addToZip(folder, "", out);
		}
	}

	private static void addToZip(File folder, String prefix, ZipOutputStream out) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addToZip(file, name + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(file)) {
					FileUtil.copyStream(in, out);
				}
				out.closeEntry();
			}
		}
	}
}
