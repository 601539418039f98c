/*
 * Starts a session. It finds the caller's user and logs them in through AuthorLookupMapper with an
 * optional time zone. It then replaces the handler's refresh hash with the one the login returns.
 * Finally it fills the init result with the organization name, user details, converted members,
 * converted projects and the unread notification count. Each failure stops early with an error
 * message on the result data.
 */
package selritia.handler;

import com.vp.selritia.model.TWKAuthorLookup;
import com.vp.selritia.model.TWKSelriTiaProject;
import com.vp.selritia.model.TWKSelritiaInitRequestData;
import com.vp.selritia.model.TWKSelritiaInitResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.AuthorLookupDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.model.selritia.SelriTiaLoginResult;
import com.vp.vpserver.client.model.selritia.SelriTiaProjectDTO;
import com.vp.vpserver.server.model.VPUser;

import java.util.TimeZone;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.AuthorLookupMapper;
import app.project.InstanceConfig;
import app.project.PasswordDecryptor;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import core.log.Log2;

public class InitHandler extends SelriTiaRequestHandler {
	/**
	 * Kept so the login call can use its id; its user id also becomes the auth token passed to the
	 * superclass in the constructor.
	 */
	private LicenseHolder context;

	public InitHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
		this.context = context;
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaInitRequestData requestData = (TWKSelritiaInitRequestData) request
				.getRequestData();

		TWKSelritiaInitResultData data = new TWKSelritiaInitResultData();
		result.setResultData(data);
		try {
			VPUser user = ProjectService.findUser(userId);
			if (userId == null || user == null) {
				data.setErrorMessage("Selritia init: User not found.");
				return result;
			}
			int authorId = user.getInfo().getUserInfoId();

			TimeZone timeZone = null;
			// Without an offset the time zone stays null and is passed to login that way.
			if (requestData.getTimeZoneOffset() != null) {
				timeZone = PasswordDecryptor.getTimeZone(timeZoneId, requestData.getTimeZoneOffset());
			}

			SelriTiaLoginResult loginResult = AuthorLookupMapper.login(authorId, context.getId(),
					timeZone);


			// A login with no current user is reported as Selritia being disabled for the project,
			// and nothing else is filled in.
			if (loginResult.getCurrentUser() == null) {
				data.setErrorMessage("Selritia is disabled for this project. Contact your system administrator for assistance.");
				return result;
			}

			// From here on, this handler's refresh hash is the session created by this login
			// rather than the one passed to the constructor.
			refreshHash = loginResult.getRefreshHash();
			data.setOrgName(InstanceConfig.getCurrentOrganization().getName());
			data.setUserInfoId(authorId);
			data.setUserName(user.getInfo().getName());

			// Members and projects are converted one by one into arrays of the same length and
			// order as the login result's arrays.
			AuthorLookupDTO[] authors = loginResult.getMembers();
			int length = authors.length;
			TWKAuthorLookup[] members = new TWKAuthorLookup[length];
			for (int i = 0; i < length; i++) {
				members[i] = DtoConverter.convertAuthor(authors[i]);
			}

			data.setMembers(members);

			SelriTiaProjectDTO[] projects = loginResult.getProjects();
			length = projects.length;
			TWKSelriTiaProject[] projectArray = new TWKSelriTiaProject[length];
			for (int i = 0; i < length; i++) {
				projectArray[i] = DtoConverter.convertProject(projects[i]);
			}
			data.setProjects(projectArray);

			data.setUnreadNotificationCount(loginResult.getUnreadNotificationCount());
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}

}
