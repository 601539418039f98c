/*
 * Resolves paths under a project's webdiagram folder: per-diagram folders, numbered .thumbnail
 * files, numbered PNGs in its thumbnails subfolder, and a model type cache per project version.
 * getProjectBaseDir is the root for all of them and falls back to a draft folder in the
 * organization repository when no project is given. Several getters create missing folders as a
 * side effect, and the list methods return null when the folder does not exist.
 */
package app.publish;

import com.vp.vpserver.server.model.TWProject;

import java.io.File;
import java.io.FileFilter;

import app.project.InstanceConfig;

import lib.io.FileCopier;
import lib.naming.NameValidator;

public class WebDiagramFiles {
	public static File getDiagramDir(TWProject project, int diagramId) {
		String path = getProjectBaseDir(project);
		File baseDir = new File(path, "webdiagram");
		File dir = new File(baseDir, String.valueOf(diagramId));
			
		// For example, a file at webdiagram/42 is renamed to 42.bak, 42 becomes a folder and the
		// data is copied to 42/1; the backup is deleted only if the copy succeeded.
		if (dir.exists() && dir.isFile()) {
			// A file in place of the diagram folder is moved into the folder as "1"
			File backup = new File(dir.getParentFile(), dir.getName() + ".bak");
			dir.renameTo(backup);
			dir.mkdirs();
			File dest = new File(dir, "1");
			boolean ok = FileCopier.copyFile(backup, dest);
			if (ok) {
				backup.delete();
			}
		} else {
			dir.mkdirs();
		}
		return dir;
	}
	
	public static File getThumbnailFile(TWProject project, int diagramId, int number) {
		File baseDir = new File(getProjectBaseDir(project), "webdiagram");
		File file = new File(baseDir, 
			String.valueOf(diagramId) + (number > 1 ? "-" + number : "") + ".thumbnail");
		file.getParentFile().mkdirs();
		return file;
	}
	
	public static File getWebDiagramDir(TWProject project) {
		String path = getProjectBaseDir(project);
		File baseDir = new File(path, "webdiagram");
		return baseDir;
	}
	
	public static File getThumbnailsDir(TWProject project) {
		String projectPath = getProjectBaseDir(project);
		File dir = new File(projectPath, "webdiagram/thumbnails");
		return dir;
	}
	
	public static File getThumbnailPngFile(TWProject project, int diagramId, int number) {
		File baseDir = getThumbnailsDir(project);
		File file = new File(baseDir, 
			String.valueOf(diagramId) + "-" + number + ".png");
		file.getParentFile().mkdirs();
		return file;
	}
	
	public static File[] listThumbnails(TWProject project, int diagramId) {
		File baseDir = getWebDiagramDir(project);
		if (!baseDir.exists()) return null;
		FileFilter filter = new ThumbnailFileFilter(diagramId);
		return baseDir.listFiles(filter);
	}
	
	public static File[] listThumbnailPngs(TWProject project, int diagramId) {
		File baseDir = getThumbnailsDir(project);
		if (!baseDir.exists()) return null;
		FileFilter filter = new PngFileFilter(diagramId);
		return baseDir.listFiles(filter);
	}

	public static String getProjectBaseDir(TWProject project) {
		String path;
		if (project == null) {
			File dir = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "webdiagram/Draft");
			path = dir.getAbsolutePath();
		} else {
			String projectDir = project.getProjectDir();
			// The project's folder is resolved against the organization's repository folder
			// through NameValidator.
			path = NameValidator.resolvePath(projectDir, InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false);
		}
		return path;
	}

	// Keeps only the cache folder of the project's current version
	private static File getModelTypeDir(TWProject project) {
		String projectPath = getProjectBaseDir(project);
		File dir = new File(projectPath, "webdiagram/cache/rev/");
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					// Every other entry, for example rev/3 and rev/4 when the version is 5, is
					// deleted, and this pruning runs on each getModelTypeFile call.
					if (!f.getName().equals(String.valueOf(project.getVersion()))) {
						FileCopier.delete(f);	
					}
				}
			}
		}
		
		// Unlike getProjectBaseDir, this needs a non-null project, because its version names the
		// folder.
		dir = new File(dir, project.getVersion() + "/modeltype");
		dir.mkdirs();
		return dir;
	}
	
	public static File getModelTypeFile(TWProject project, String filename) {
		File file = new File(getModelTypeDir(project), filename);
		return file;
	}
}
