package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaTopicRequestData;
import com.vp.selritia.model.TWKSelriTiaTopicsResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.VPUser;

import org.orm.PersistentException;

import app.handler.PublisherTopicMapper;
import app.notify.TopicFollower;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import common.topic.TopicContentDto;
import core.log.Log2;

/**
 * Replies to a topic of a diagram that the user sees. The topic's author is notified of the reply
 * (type 1) and the users who follow the topic of a post in it (type 5); the notifications are
 * mailed and pushed after a while unless they have been read. The answer is the topic and the
 * reply, whose id names the post a file is attached to.
 */
public class PostReplyHandler extends SelriTiaRequestHandler {

	public PostReplyHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaTopicRequestData requestData = (TWKSelriTiaTopicRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaTopicsResultData data = new TWKSelriTiaTopicsResultData();
		result.setResultData(data);
		try {
			VPUser user = ProjectService.findUser(userId);
			TWPublisherTopic topic = OpenTopicHandler.findTopic(requestData.getTopicId(), data);
			TWPublishDiagram diagram = topic == null ? null
					: PostTopicHandler.findDiagram(user, topic.getProjectId(), topic.getDiagramId(), topic.getWireframeStateId(), data);
			if (diagram == null) {
				return result;
			}
			TWPublisherTopicContent reply = PostTopicHandler.post(topic, diagram, user, requestData.getContent(), true);
			PostTopicHandler.notify(topic.getAuthor(), 1, diagram, reply);
			for (Integer follower : TopicFollower.getFollowers(topic.getTopicId())) {
				VPUser followerUser = InviteUsersHandler.findUser(follower);
				if (followerUser != null && followerUser.getId() != topic.getAuthor().getId()) {
					PostTopicHandler.notify(followerUser, 5, diagram, reply);
				}
			}
			data.setTopic(PublisherTopicMapper.toTopicDto(topic, 1));
			data.setContents(new TopicContentDto[] { PublisherTopicMapper.toContentDto(reply) });
		} catch (PersistentException | AuthorizationException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
