package app.notify;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.VPUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import app.config.TemplateLoader;
import app.config.TemplateVariables;
import app.options.NotifyOptions;
import app.project.MailBody;
import app.project.MailMessage;
import app.project.TextEscaper;
import core.log.Log2;

/**
 * Composes the notification mails of published diagrams: new posts and replies in their
 * discussions, commits of followed diagrams and shares. The bodies come from the templates
 * selritia/post, selritia/commit and selritia/share (.txt and .html); the key that every builder
 * takes is the server's base address, which the links in the mails start with. The mails go to the
 * recipient's email address and name replies to the user who caused them. A builder returns null
 * when the recipient has no email address or the templates can't be read (which is logged).
 */
class MailComposer {

	private MailComposer() {
	}

	/** A new topic was posted on a diagram the recipient follows. */
	static MailMessage buildNewPostMail(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, TWPublisherUpdate update) {
		return buildPostMail(key, updateBy, user, project, branch, diagram, update,
				name(updateBy) + " posted a new topic on " + diagram.getName());
	}

	/** A topic the recipient follows got a reply. */
	static MailMessage buildReplyNotifyMail(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, TWPublisherUpdate update) {
		return buildPostMail(key, updateBy, user, project, branch, diagram, update,
				name(updateBy) + " replied to a topic on " + diagram.getName());
	}

	/** The recipient's own topic got a reply right after the recipient's last post in it. */
	static MailMessage buildPostRepliedMail(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, TWPublisherUpdate update, NotifyOptions options) {
		return buildPostMail(key, updateBy, user, project, branch, diagram, update,
				name(updateBy) + " replied to your post on " + diagram.getName());
	}

	/** A topic the recipient started or replied in got a reply. */
	static MailMessage buildReplyRepliedMail(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, TWPublisherUpdate update, NotifyOptions options) {
		return buildPostMail(key, updateBy, user, project, branch, diagram, update,
				name(updateBy) + " replied to your topic on " + diagram.getName());
	}

	/** A diagram the recipient follows was committed. */
	static MailMessage buildDiagramCommittedMail(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram) {
		String message = name(updateBy) + " committed " + diagram.getName() + " of " + projectName(project, branch);
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("${message}", message);
		values.put("${diagramName}", diagram.getName());
		values.put("${projectName}", projectName(project, branch));
		values.put("${link}", diagramLink(key, diagram));
		return compose("selritia/commit", message, values, updateBy, user);
	}

	/**
	 * Diagrams were shared with a viewer who may not have an account yet: the link accepts the
	 * viewer's invitation when an invite code is given.
	 */
	static MailMessage buildShareDiagramMail(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, int revision, String summary, String inviteCode, boolean multipleDiagrams) {
		String link = inviteCode == null ? diagramLink(key, diagram)
				: base(key) + "/selritia.jsp?invite=" + inviteCode + "#did=" + diagram.getDiagramId();
		return buildShareMail(updateBy, user, project, branch, diagram, revision, summary, link, multipleDiagrams);
	}

	/** Diagrams were shared with a user of the server. */
	static MailMessage buildShareDiagramMailPlain(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, int revision, boolean multipleDiagrams) {
		return buildShareMail(updateBy, user, project, branch, diagram, revision, null, diagramLink(key, diagram),
				multipleDiagrams);
	}

	private static MailMessage buildPostMail(String key, VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, TWPublisherUpdate update, String message) {
		NotificationText text = new NotificationText(base(key), diagram, update);
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("${message}", message);
		values.put("${projectName}", projectName(project, branch));
		values.put("${title}", update.getTopicContent().getReplyToTopic().getTitle());
		values.put("${content}", update.getTopicContent().getContent());
		values.put("${updated}", text.updated);
		values.put("${link}", text.url);
		return compose("selritia/post", message, values, updateBy, user);
	}

	private static MailMessage buildShareMail(VPUser updateBy, VPUser user, TWProject project, TWBranch branch,
			TWPublishDiagram diagram, int revision, String summary, String link, boolean multipleDiagrams) {
		String message = name(updateBy) + " has shared " + (multipleDiagrams ? "some diagrams" : "a diagram") + " with you";
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("${message}", message);
		values.put("${diagramName}", diagram.getName());
		values.put("${projectName}", projectName(project, branch));
		values.put("${revision}", String.valueOf(revision));
		values.put("${summary}", summary == null ? "" : summary);
		values.put("${link}", link);
		return compose("selritia/share", message, values, updateBy, user);
	}

	/**
	 * Fills the template pair &lt;name&gt;.txt and &lt;name&gt;.html with the values; in the HTML body
	 * the values are escaped.
	 */
	private static MailMessage compose(String template, String subject, Map<String, String> values, VPUser updateBy,
			VPUser user) {
		String email = user.getInfo().getEmail();
		if (email == null || email.trim().isEmpty()) {
			return null;
		}
		String[] bodies;
		try {
			bodies = TemplateLoader.getInstance().loadTemplates(template + ".txt", template + ".html");
		} catch (IOException e) {
			Log2.error(e);
			return null;
		}
		values.put("${userName}", name(user));
		TemplateVariables text = new TemplateVariables();
		TemplateVariables html = new TemplateVariables();
		for (Map.Entry<String, String> value : values.entrySet()) {
			text.put(value.getKey(), value.getValue());
			html.put(value.getKey(), TextEscaper.escape(value.getValue()));
		}
		MailMessage mail = new MailMessage();
		try {
			mail.toRecipients = new InternetAddress[] { new InternetAddress(email.trim(), name(user), "UTF-8") };
			String replyTo = updateBy == null ? null : updateBy.getInfo().getEmail();
			if (replyTo != null && !replyTo.trim().isEmpty()) {
				mail.replyTo = new InternetAddress(replyTo.trim(), name(updateBy), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			Log2.error(e);
			return null;
		}
		mail.subject = subject;
		mail.body = new MailBody(mail);
		mail.body.text = text.apply(bodies[0]);
		mail.body.html = html.apply(bodies[1]);
		return mail;
	}

	private static String name(VPUser user) {
		if (user == null) {
			return "Someone";
		}
		String name = user.getInfo().getName();
		return name == null || name.trim().isEmpty() ? user.getInfo().getEmail() : name;
	}

	private static String projectName(TWProject project, TWBranch branch) {
		if (project != null) {
			return project.getName();
		}
		return branch.gettWProject().getName() + " (" + branch.getBranchName() + ")";
	}

	private static String diagramLink(String key, TWPublishDiagram diagram) {
		return base(key) + "/selritia.jsp#did=" + diagram.getDiagramId();
	}

	/** The base address without a trailing slash. */
	private static String base(String key) {
		String base = key == null ? "" : key.trim();
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}
}
