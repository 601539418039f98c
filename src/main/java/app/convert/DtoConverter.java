package app.convert;

import com.vp.selritia.model.TWKAuthorLookup;
import com.vp.selritia.model.TWKSearchReplyResult;
import com.vp.selritia.model.TWKSearchTopicResult;
import com.vp.selritia.model.TWKSelriTiaProject;
import com.vp.vpserver.client.model.selritia.AuthorLookupDTO;
import com.vp.vpserver.client.model.selritia.SearchHistoryDTO;
import com.vp.vpserver.client.model.selritia.SearchReplyResultDTO;
import com.vp.vpserver.client.model.selritia.SearchTopicResultDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaProjectDTO;
import com.vp.vpserver.server.model.PmSearchHistory;

/**
 * Copies the server's transfer objects into the objects sent to the Selritia clients.
 */
public final class DtoConverter {

	private DtoConverter() {
	}

	public static TWKAuthorLookup convertAuthor(AuthorLookupDTO dto) {
		TWKAuthorLookup author = new TWKAuthorLookup();
		author.setUserInfoId(dto.getUserInfoId());
		author.setName(dto.getName());
		author.setEmail(dto.getEmail());
		return author;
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
		if (replies != null) {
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
		SearchHistoryDTO dto = new SearchHistoryDTO();
		dto.setWords(history.getWords());
		dto.setSearchAt(history.getSearchAt());
		return dto;
	}
}
