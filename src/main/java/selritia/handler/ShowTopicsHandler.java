/*
 * Serves one page of a diagram's topic list and provides the criteria helpers that other handlers
 * reuse. handle resolves the published diagram with PostTopicHandler.findDiagram, which writes its
 * own error into data. It then builds the filter with topicsOf, orders and pages it, and maps each
 * row with its page number. topicsOf and pageOf match topics the same way, by project, diagram id
 * and wireframe state; pageOf counts by last reply time, the first key of handle's order.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.selritia.model.TWKSelriTiaTopicsResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicCriteria;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.handler.PublisherTopicMapper;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import common.topic.TopicDto;
import core.log.Log2;

/**
 * Lists the topics of a diagram that the user sees, 20 a page, the one last posted in first; with
 * an element named, only the topics about that element.
 */
public class ShowTopicsHandler extends SelriTiaRequestHandler {

	/**
	 * Rows per page; pageOf divides by it too, so changing it changes both the listing and
	 * computed page numbers.
	 */
	static final int PAGE_SIZE = 20;

	public ShowTopicsHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaOpenDiagramRequestData requestData = (TWKSelriTiaOpenDiagramRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaTopicsResultData data = new TWKSelriTiaTopicsResultData();
		result.setResultData(data);
		try {
			TWPublishDiagram diagram = PostTopicHandler.findDiagram(ProjectService.findUser(userId), requestData.getProjectId(),
					requestData.getDiagramId(), requestData.getWireframeStateId(), data);
			if (diagram == null) {
				return result;
			}
			// Pages are 1-based; a page of 0 or below is served as page 1.
			int page = Math.max(1, requestData.getPage());
			TWPublisherTopicCriteria criteria = topicsOf(requestData.getProjectId(), diagram, requestData.getElementId());
			criteria.lastReplyAt.order(false);
			// Id descending orders topics that share a lastReplyAt, so page boundaries fall the
			// same way on each request.
			criteria.Id.order(false);
			criteria.setFirstResult((page - 1) * PAGE_SIZE);
			// One row beyond the page is fetched only to detect a next page. Example: page 2
			// starts at row 20 and asks for 21 rows. If 21 come back, 20 are shown and hasMore is
			// true; if 15 come back, all 15 are shown and hasMore is false.
			criteria.setMaxResults(PAGE_SIZE + 1);
			TWPublisherTopic[] topics = criteria.listTWPublisherTopic();
			TopicDto[] dtos = new TopicDto[Math.min(topics.length, PAGE_SIZE)];
			for (int i = 0; i < dtos.length; i++) {
				dtos[i] = PublisherTopicMapper.toTopicDto(topics[i], page);
			}
			data.setTopics(dtos);
			data.setHasMore(topics.length > PAGE_SIZE);
		} catch (PersistentException | AuthorizationException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}

	/**
	 * The topics of the published diagram, posted through the project (or branch) of that TW id;
	 * with a model id, only those about that element.
	 */
	static TWPublisherTopicCriteria topicsOf(String projectId, TWPublishDiagram diagram, String modelId)
			throws PersistentException {
		TWPublisherTopicCriteria criteria = new TWPublisherTopicCriteria();
		criteria.projectId.eq(projectId);
		criteria.diagramId.eq(diagram.getVpId());
		// A diagram without a wireframe state matches only topics whose state is also null,
		// through isNull instead of eq.
		if (diagram.getVpWireframeStateId() == null) {
			criteria.wireframeStateId.isNull();
		} else {
			criteria.wireframeStateId.eq(diagram.getVpWireframeStateId());
		}
		// A null model id leaves every topic of the diagram in the criteria.
		if (modelId != null) {
			criteria.modelId.eq(modelId);
		}
		return criteria;
	}

	/** The page of its diagram's topic list that the topic is on. */
	static int pageOf(TWPublisherTopic topic) throws PersistentException {
		TWPublisherTopicCriteria criteria = new TWPublisherTopicCriteria();
		criteria.projectId.eq(topic.getProjectId());
		criteria.diagramId.eq(topic.getDiagramId());
		if (topic.getWireframeStateId() == null) {
			criteria.wireframeStateId.isNull();
		} else {
			criteria.wireframeStateId.eq(topic.getWireframeStateId());
		}
		// Counts topics whose last reply is strictly later, which are listed before this one.
		// Example: 45 later topics give 45 / 20 = 2, plus 1, so page 3. Topics with an equal
		// lastReplyAt are not counted.
		criteria.lastReplyAt.gt(topic.getLastReplyAt());
		criteria.setProjection(Projections.rowCount());
		// Integer division puts counts 0–19 on page 1, 20–39 on page 2, and so on.
		return ((Number) criteria.uniqueResult()).intValue() / PAGE_SIZE + 1;
	}
}
