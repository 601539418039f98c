package app.report;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWProjectRevision;
import com.vp.vpserver.server.model.TWProjectRevisionCriteria;
import com.vp.vpserver.server.model.TWProjectRevisionDAO;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.project.InstanceConfig;
import lib.naming.NameValidator;

/**
 * Brings the revision records of a project in line with its revision files, for projects whose
 * files came from elsewhere (such as an imported teamwork server): every model file
 * &lt;project folder&gt;/&lt;yyyyMM&gt;/&lt;name&gt;.v&lt;revision&gt;.vpp of the trunk gets a
 * revision record when it has none.
 */
public class ProjectSyncer {

	private ProjectSyncer() {
	}

	/**
	 * @param id the project's database id
	 * @param orgId the project's organization, which must be the current one
	 * @param time the check-in time the new records get
	 */
	public static void sync(int id, int orgId, long time) throws PersistentException {
		TWProject project = TWProjectDAO.loadTWProjectByORMID(id);
		if (project == null || project.getOrgId() != orgId || project.getProjectDir() == null) {
			return;
		}
		File folder = new File(NameValidator.resolvePath(project.getProjectDir(),
				InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false));
		Pattern pattern = Pattern.compile(Pattern.quote(project.getName()) + "\\.v(\\d+)\\.vpp");
		Set<Integer> found = new TreeSet<Integer>();
		File[] months = folder.listFiles();
		if (months != null) {
			for (File month : months) {
				String[] names = month.isDirectory() ? month.list() : null;
				for (int i = 0; names != null && i < names.length; i++) {
					Matcher matcher = pattern.matcher(names[i]);
					if (matcher.matches()) {
						found.add(Integer.valueOf(matcher.group(1)));
					}
				}
			}
		}
		if (found.isEmpty()) {
			return;
		}
		TWProjectRevisionCriteria criteria = new TWProjectRevisionCriteria();
		criteria.tWProjectId.eq(project.getId());
		criteria.setProjection(Projections.property("Revision"));
		Set<Integer> known = new HashSet<Integer>();
		for (Object revision : criteria.list()) {
			known.add(Integer.valueOf(((Number) revision).intValue()));
		}
		for (Integer revision : found) {
			if (!known.contains(revision)) {
				TWProjectRevision record = TWProjectRevisionDAO.createTWProjectRevision();
				record.settWProject(project);
				record.setRevision(revision.intValue());
				record.setVppRevision(revision.intValue());
				record.setCheckInTime(new Timestamp(time));
				TWProjectRevisionDAO.save(record);
			}
		}
	}
}
