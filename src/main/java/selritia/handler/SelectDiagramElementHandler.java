/*
 * Overrides the answer step of OpenDiagramHandler to add one element of the diagram and every
 * topic about it. The element comes from findVisibleElement, and the topics come from
 * ShowTopicsHandler.topicsOf filtered by the request's element id. Each topic is mapped with the
 * page number that ShowTopicsHandler.pageOf gives it, so the client can find that topic in the
 * paged list.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramResultData;
import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublisherTopic;
import com.vp.vpserver.server.model.TWPublisherTopicCriteria;
import com.vp.vpserver.server.model.VPUser;

import org.orm.PersistentException;

import app.handler.PublisherTopicMapper;
import app.repository.ProjectHandle;
import app.user.LicenseHolder;
import common.topic.TopicDto;
import lib.element.ModelElement;

/**
 * Selects an element of an opened diagram that its viewers see: the answer is the element and the
 * topics about it, the one last posted in first.
 */
public class SelectDiagramElementHandler extends OpenDiagramHandler {

	public SelectDiagramElementHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context);
	}

	@Override
	protected void answer(VPUser user, ProjectHandle project, TWPublishDiagram diagram, ModelElement element,
			TWKSelriTiaOpenDiagramRequestData requestData, TWKSelriTiaDiagramResultData data) throws PersistentException {
		ModelElement selected = findVisibleElement(diagram, element, requestData.getElementId(), data);
		// A null element ends the answer with neither element nor topics set; data is passed to
		// findVisibleElement, which decides what it then carries.
		if (selected == null) {
			return;
		}
		TWPublisherTopicCriteria criteria = ShowTopicsHandler.topicsOf(requestData.getProjectId(), diagram, requestData.getElementId());
		// Unlike ShowTopicsHandler, this list has no Id tie-break and no first or max result, so
		// every topic about the element comes back.
		criteria.lastReplyAt.order(false);
		TWPublisherTopic[] topics = criteria.listTWPublisherTopic();
		TopicDto[] dtos = new TopicDto[topics.length];
		for (int i = 0; i < topics.length; i++) {
			// pageOf counts topics across the whole diagram, not only those about this element, so
			// the page refers to the diagram's unfiltered topic list.
			dtos[i] = PublisherTopicMapper.toTopicDto(topics[i], ShowTopicsHandler.pageOf(topics[i]));
		}
		data.setElement(toElement(selected, null));
		data.setTopics(dtos);
	}
}
