/*
 * Maps a project id read from a project file to the matching server project's TW id. A static
 * cache is checked first. On a miss, it lists non-deleted projects with the same name as the file,
 * minus ".vpp", and falls back to all non-deleted projects. It opens each project's file, reads
 * its embedded project id and compares. Every id read along the way is cached, so later lookups
 * can skip reopening those files.
 */
package app.project;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;

import java.io.File;

import org.orm.PersistentException;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.log.Log2;
import core.model.ModelFile;

public class ProjectIdResolver {
	
	// project id read from a project file -> TW id of that project
	private static ObjectMap<String, String> projectIdCache = new ObjectMap<String, String>();
	
	private ProjectIdResolver() {
		
	}

	/**
	 * Example: for path "/work/Model.VPP" the name searched first is "Model". If no named project
	 * matches, every non-deleted project is tried, and null is returned if none matches.
	 */
	public static String resolveProjectId(String projectId, String path, LicenseHolder licenseHolder) {
		String cache = projectIdCache.get(projectId);
		if (cache != null) {
			return cache;
		}
		
		String fileName = new File(path).getName();
		// The suffix check ignores case, and then the last four characters are cut.
		if (fileName.toLowerCase().endsWith(".vpp")) {
			fileName = fileName.substring(0, fileName.length() - 4);
		}
		
		try {
			TWProjectCriteria criteria = new TWProjectCriteria();
			criteria.Deleted.eq(false);
			criteria.Name.eq(fileName);
			
			String presumedTWId = findProjectId(projectId, criteria, licenseHolder);
			if (presumedTWId != null) {
				return presumedTWId;
			}
		} catch (PersistentException e) {
			Log2.error(e);
		}
		
		try {
			TWProjectCriteria criteria = new TWProjectCriteria();
			criteria.Deleted.eq(false);

			return findProjectId( projectId, criteria, licenseHolder);
		} catch (PersistentException e) {
			Log2.error(e);
			return null;
		}
	}

	private static String findProjectId(String projectId, TWProjectCriteria criteria, LicenseHolder licenseHolder) {
		TWProject[] projects = criteria.listTWProject();
		if (projects == null || projects.length <= 0) {
			return null;
		}

		for (TWProject project : projects) {
			// A TW id already in the cache has had its file read, and its project id is known not
			// to be the one sought, so the file is not opened again.
			if (projectIdCache.values().contains(project.getTwId())) {
				continue;
			}
			
			try {
				String [] accessCode = new String[1];
				File file = DiagramLookup.getInstance().findProjectFile(licenseHolder, project.getTwId(), accessCode);
				if (file != null) {
					ModelFile diagramFile = ModelFile.open(file, true, false);
					try {
						String fileProjectId = diagramFile.getProjectId();
						// The id is cached before the comparison, so files that do not match still
						// fill the cache.
						projectIdCache.put(fileProjectId, project.getTwId());
						
						if (fileProjectId.equals(projectId)) {
							return project.getTwId();
						}
					} finally {
						diagramFile.close();
					}
				}
			} catch (PersistentException e) {
				Log2.error(e);
			}
		}

		return null;
	}

}
