package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaPostTopicRequestData;
import com.vp.selritia.model.TWKSelriTiaTopicsResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagramDAO;
import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.TWPublisherTopicContentDAO;
import com.vp.vpserver.server.model.TWPublisherTopicDAO;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;

import java.sql.Timestamp;

import org.orm.PersistentException;

import app.handler.PublisherTopicMapper;
import app.notify.DiagramIdResolver;
import app.notify.NotificationScheduler;
import app.project.AuthorizationChecks;
import app.project.InstanceConfig;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import common.topic.TopicContentDto;
import core.log.Log2;

/**
 * Posts a topic on a published diagram that the user sees, or on one of its elements: the topic
 * and its body are stored, and the users who follow the diagram get a notification of the new
 * post (type 2), mailed and pushed after a while unless it has been read. The answer is the topic
 * and its body, whose id names the post a file is attached to.
 */
public class PostTopicHandler extends SelriTiaRequestHandler {

	public PostTopicHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaPostTopicRequestData requestData = (TWKSelriTiaPostTopicRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaTopicsResultData data = new TWKSelriTiaTopicsResultData();
		result.setResultData(data);
		try {
			VPUser user = ProjectService.findUser(userId);
			TWPublishDiagram diagram = findDiagram(user, requestData.getProjectId(), requestData.getDiagramId(),
					requestData.getWireframeStateId(), data);
			if (diagram == null) {
				return result;
			}
			Timestamp now = new Timestamp(System.currentTimeMillis());
			TWPublisherTopic topic = TWPublisherTopicDAO.createTWPublisherTopic();
			topic.setProjectId(requestData.getProjectId());
			topic.setDiagramId(diagram.getVpId());
			topic.setWireframeStateId(diagram.getVpWireframeStateId());
			topic.setModelId(requestData.getModelId());
			topic.setCompositeId(requestData.getCompositeId());
			topic.setTitle(requestData.getTitle());
			topic.setActionType(requestData.getActionType());
			topic.setAuthor(user);
			topic.setCreateDate(now);
			TWPublisherTopicDAO.save(topic);
			topic.setTopicId(topic.getId());
			TWPublisherTopicContent body = post(topic, diagram, user, requestData.getContent(), false);

			VPUserCriteria watchers = new VPUserCriteria();
			watchers.createWatchedDiagramCriteria().Id.eq(diagram.getId());
			for (VPUser watcher : watchers.listVPUser()) {
				notify(watcher, 2, diagram, body);
			}
			data.setTopic(PublisherTopicMapper.toTopicDto(topic, 1));
			data.setContents(new TopicContentDto[] { PublisherTopicMapper.toContentDto(body) });
		} catch (PersistentException | AuthorizationException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}

	/**
	 * The published diagram, when the user sees it: it is shared with the user, or the user is a
	 * member or viewer of its project; null when it is not published, which the result data is
	 * told.
	 * 
	 * @throws AuthorizationException when the user doesn't see it
	 */
	static TWPublishDiagram findDiagram(VPUser user, String projectId, String vpDiagramId, String wireframeStateId,
			TWKSelritiaResultData data) throws PersistentException, AuthorizationException {
		TWPublishDiagram diagram = DiagramIdResolver.findDiagram(projectId, vpDiagramId, wireframeStateId);
		if (diagram == null) {
			data.setErrorMessage("The diagram " + vpDiagramId + " is not published in " + projectId);
			return null;
		}
		AuthorizationChecks.checkDiagramAccess(user.getId(), projectId, diagram.getId());
		return diagram;
	}

	/**
	 * Stores a post of the user in the topic, now: its body or a reply. The topic's last post is
	 * now, and the user's share of the diagram, if any, counts one more comment.
	 */
	static TWPublisherTopicContent post(TWPublisherTopic topic, TWPublishDiagram diagram, VPUser user, String content,
			boolean reply) throws PersistentException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		TWPublisherTopicContent post = TWPublisherTopicContentDAO.createTWPublisherTopicContent();
		post.setContent(content);
		post.setIsReply(reply);
		post.setPostDate(now);
		post.setAuthor(user);
		topic.replies.add(post);
		topic.setLastReplyAt(now);
		TWPublisherTopicDAO.save(topic);
		post.setTopicContentId(post.getId());
		TWPublisherTopicContentDAO.save(post);

		TWPublishSharedDiagramCriteria shares = new TWPublishSharedDiagramCriteria();
		shares.publishDiagramId.eq(diagram.getId());
		shares.createSharedToCriteria().userId.eq(user.getId());
		for (TWPublishSharedDiagram share : shares.listTWPublishSharedDiagram()) {
			share.setPostedCount(share.getPostedCount() + 1);
			TWPublishSharedDiagramDAO.save(share);
		}
		return post;
	}

	/**
	 * Records an unread notification of the post for the user, unless the user wrote it, and
	 * schedules its mail and push.
	 * 
	 * @param type 1 a reply to the user's topic, 2 a new topic on a diagram the user follows, 5 a
	 *            post in a topic the user follows
	 */
	static void notify(VPUser recipient, int type, TWPublishDiagram diagram, TWPublisherTopicContent post)
			throws PersistentException {
		if (recipient.getId() == post.getAuthor().getId()) {
			return;
		}
		TWPublisherTopic topic = post.getReplyToTopic();
		TWPublisherUpdate update = TWPublisherUpdateDAO.createTWPublisherUpdate();
		update.setUser(recipient);
		update.setUpdateBy(post.getAuthor());
		update.setType(type);
		update.setActionType(topic.getActionType());
		update.setDiagramId(diagram.getId());
		update.setProjectId(diagram.getBranch() != null ? diagram.getBranch().getId() : diagram.getProject().getId());
		update.setTwProjectId(topic.getProjectId());
		update.setSummary(topic.getTitle());
		update.setUpdateDate(post.getPostDate());
		update.setIsRead(false);
		update.setTopicContent(post);
		TWPublisherUpdateDAO.save(update);
		NotificationScheduler.getInstance().scheduleNotify(InstanceConfig.getDefaultBaseUrl(), update);
	}
}
