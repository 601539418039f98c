/*
 * Static one-way copies between the server's model or transfer objects and the TWK objects of the
 * client API, plus toSearchHistory, which runs the other way from a stored search history row to
 * its transfer object. Each method builds a fresh target, sets it field by field from its source
 * and keeps no state, so the calls need no order. Dates leave as epoch-millisecond longs, and
 * arrays are converted element by element in their original order.
 */
package app.convert;

import com.vp.selritia.model.TWKAuthorLookup;
import com.vp.selritia.model.TWKSearchReplyResult;
import com.vp.selritia.model.TWKSearchTopicResult;
import com.vp.selritia.model.TWKSelriTiaDiagramSummary;
import com.vp.selritia.model.TWKSelriTiaNotification;
import com.vp.selritia.model.TWKSelriTiaProject;
import com.vp.vpserver.client.model.selritia.AuthorLookupDTO;
import com.vp.vpserver.client.model.selritia.DiagramSummaryDTO;
import com.vp.vpserver.client.model.selritia.SearchHistoryDTO;
import com.vp.vpserver.client.model.selritia.SearchReplyResultDTO;
import com.vp.vpserver.client.model.selritia.SearchTopicResultDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaProjectDTO;
import com.vp.vpserver.server.model.PmSearchHistory;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublisherTopicContent;
import com.vp.vpserver.server.model.TWPublisherUpdate;

import java.util.Date;

/**
 * Copies the server's transfer objects into the objects sent to the Selritia clients.
 */
public final class DtoConverter {

	/**
	 * No instances are made, since every member is static.
	 */
	private DtoConverter() {
	}

	public static TWKAuthorLookup convertAuthor(AuthorLookupDTO dto) {
		TWKAuthorLookup author = new TWKAuthorLookup();
		author.setUserInfoId(dto.getUserInfoId());
		author.setName(dto.getName());
		author.setEmail(dto.getEmail());
		author.setAccepted(dto.isAccepted());
		return author;
	}

	public static TWKAuthorLookup[] convertAuthors(AuthorLookupDTO[] dtos) {
		// The result has the same length as the input, and slot i is built from dtos[i]. A null
		// array fails on its length, and a null element fails inside convertAuthor.
		TWKAuthorLookup[] authors = new TWKAuthorLookup[dtos.length];
		for (int i = 0; i < dtos.length; i++) {
			authors[i] = convertAuthor(dtos[i]);
		}
		return authors;
	}

	public static TWKSelriTiaDiagramSummary convertDiagram(DiagramSummaryDTO dto) {
		TWKSelriTiaDiagramSummary diagram = new TWKSelriTiaDiagramSummary();
		diagram.setId(dto.getId());
		diagram.setName(dto.getName());
		diagram.setTwId(dto.getTwId());
		diagram.setWireframeStateId(dto.getWireframeStateId());
		diagram.setType(dto.getType());
		diagram.setLastModified(dto.getLastModified());
		diagram.setLastModifiedByUserName(dto.getLastModifiedByUserName());
		diagram.setProjectTwId(dto.getProjectTwId());
		diagram.setThumbnailPath(dto.getThumbnailPath());
		// Last visited and shared-on times may be absent; time keeps them null rather than turning
		// them into 0.
		diagram.setLastVisited(time(dto.getLastVisited()));
		diagram.setSharedOn(time(dto.getSharedOn()));
		diagram.setSharedBy(dto.getSharedBy());
		diagram.setCommentsMadeByUser(dto.getCommentsMadeByUser());
		return diagram;
	}

	/**
	 * Null maps to null, otherwise to the milliseconds since the epoch, so a Date one second after
	 * the epoch gives 1000L.
	 */
	private static Long time(Date date) {
		return date == null ? null : Long.valueOf(date.getTime());
	}

	/**
	 * @param diagram the published diagram of the update; null when it is no longer published
	 */
	public static TWKSelriTiaNotification convertNotification(TWPublisherUpdate update, TWPublishDiagram diagram) {
		TWKSelriTiaNotification notification = new TWKSelriTiaNotification();
		notification.setId(update.getId());
		notification.setType(update.getType());
		notification.setActionType(update.getActionType());
		notification.setRead(update.getIsRead());
		notification.setProjectTwId(update.getTwProjectId());
		notification.setRevision(update.getRevision());
		notification.setSummary(update.getSummary());
		// A missing update date is sent as 0 rather than left unset, unlike the nullable diagram
		// times above.
		notification.setUpdateDate(update.getUpdateDate() == null ? 0 : update.getUpdateDate().getTime());
		// Without an updater, the updater id and name keep whatever the new notification holds by
		// default.
		if (update.getUpdateBy() != null) {
			notification.setUpdateBy(update.getUpdateBy().getInfo().getUserInfoId());
			notification.setUpdateByName(update.getUpdateBy().getInfo().getName());
		}
		// The diagram fields are only filled while the diagram is still published.
		if (diagram != null) {
			notification.setDiagramId(diagram.getDiagramId());
			notification.setDiagramVpId(diagram.getVpId());
			notification.setWireframeStateId(diagram.getVpWireframeStateId());
			notification.setDiagramName(diagram.getName());
		}
		TWPublisherTopicContent content = update.getTopicContent();
		if (content != null) {
			// The topic id comes from the topic that the content replies to, not from the update
			// itself.
			notification.setTopicId(content.getReplyToTopic().getTopicId());
			notification.setContent(content.getContent());
		}
		return notification;
	}

	public static TWKSelriTiaProject convertProject(SelriTiaProjectDTO dto) {
		TWKSelriTiaProject project = new TWKSelriTiaProject();
		project.setTwId(dto.getTwId());
		project.setName(dto.getName());
		return project;
	}

	/**
	 * The replies are copied in order; null replies stay null.
	 */
	public static TWKSearchTopicResult convertTopic(SearchTopicResultDTO dto) {
		TWKSearchTopicResult topic = new TWKSearchTopicResult();
		topic.setActionType(dto.getActionType());
		topic.setDiagramId(dto.getDiagramId());
		topic.setDiagramVpId(dto.getDiagramVpId());
		topic.setWireframeStateId(dto.getWireframeStateId());
		topic.setProjectTwId(dto.getProjectTwId());
		topic.setTopicId(dto.getTopicId());
		topic.setModelId(dto.getModelId());
		topic.setCompositeId(dto.getCompositeId());
		topic.setSubject(dto.getSubject());
		topic.setContent(dto.getContent());
		SearchReplyResultDTO[] replies = dto.getReplies();
		// A null reply array leaves the topic's replies unset, while an empty array sends an empty
		// array.
		if (replies != null) {
			// The results array has the same length as replies, so indexes line up with the
			// source.
			TWKSearchReplyResult[] results = new TWKSearchReplyResult[replies.length];
			for (int i = 0; i < replies.length; i++) {
				if (replies[i] != null) {
					results[i] = new TWKSearchReplyResult();
					results[i].setContent(replies[i].getContent());
					results[i].setPostAt(replies[i].getPostAt());
				}
			}
			topic.setReplies(results);
		}
		return topic;
	}

	public static SearchHistoryDTO toSearchHistory(PmSearchHistory history) {
		// Only the words and the search time are carried over.
		SearchHistoryDTO dto = new SearchHistoryDTO();
		dto.setWords(history.getWords());
		dto.setSearchAt(history.getSearchAt());
		return dto;
	}
}
