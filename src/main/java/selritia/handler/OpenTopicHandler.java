/*
 * Loads the topic and checks, through the shared diagram lookup, that its diagram is published and
 * that the user may see it. It then lists the topic's posts in order and fills in the topic's
 * summary. A missing topic or diagram returns early with the error message already on the data.
 * Database and authorization exceptions are logged and reported as the message instead.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaTopicRequestData;
import com.vp.selritia.model.TWKSelriTiaTopicsResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherTopicDAO;

import java.io.File;

import org.orm.PersistentException;

import app.handler.PublisherTopicMapper;
import app.notify.AttachmentFiles;
import app.repository.ProjectService;
import common.topic.TopicContentDto;
import core.log.Log2;

/**
 * Opens a topic of a diagram that the user sees: the topic and all its posts, its body first,
 * each with the size of the file attached to it.
 */
public class OpenTopicHandler extends SelriTiaRequestHandler {

	public OpenTopicHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaTopicRequestData requestData = (TWKSelriTiaTopicRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaTopicsResultData data = new TWKSelriTiaTopicsResultData();
		result.setResultData(data);
		try {
			TWPublisherTopic topic = findTopic(requestData.getTopicId(), data);
			// Either failed lookup has already written its message, so the result goes back with
			// no topic or contents. A user without access throws AuthorizationException, which the
			// catch below reports.
			if (topic == null || PostTopicHandler.findDiagram(ProjectService.findUser(userId), topic.getProjectId(),
					topic.getDiagramId(), topic.getWireframeStateId(), data) == null) {
				return result;
			}
			TWPublisherTopicContentCriteria criteria = new TWPublisherTopicContentCriteria();
			criteria.replyToTopicId.eq(topic.getId());
			// The body is not a reply, so it sorts ahead of the replies. markIndex and then the
			// post id fix the order among the rest.
			criteria.isReply.order(true);
			criteria.markIndex.order(true);
			criteria.topicContentId.order(true);
			TWPublisherTopicContent[] posts = criteria.listTWPublisherTopicContent();
			TopicContentDto[] contents = new TopicContentDto[posts.length];
			for (int i = 0; i < posts.length; i++) {
				contents[i] = PublisherTopicMapper.toContentDto(posts[i]);
				File attachment = AttachmentFiles.getAttachmentFile(posts[i].getTopicContentId());
				// A post with nothing at its attachment path, or with something there that is not
				// a regular file, reports size 0.
				contents[i].setAttachmentSize(attachment.isFile() ? attachment.length() : 0);
			}
			// The topic's page comes from the topic listing handler, so the client can return to
			// where the topic appears.
			data.setTopic(PublisherTopicMapper.toTopicDto(topic, ShowTopicsHandler.pageOf(topic)));
			data.setContents(contents);
		} catch (PersistentException | AuthorizationException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}

	/** The topic of that id; null when there is none, which the result data is told. */
	static TWPublisherTopic findTopic(int topicId, TWKSelritiaResultData data) throws PersistentException {
		// This is shared with the reply handler. Setting the message on any result data lets each
		// caller just return when null comes back.
		TWPublisherTopic topic = TWPublisherTopicDAO.loadByTopicId(topicId);
		if (topic == null) {
			data.setErrorMessage("Topic " + topicId + " not found.");
		}
		return topic;
	}
}
