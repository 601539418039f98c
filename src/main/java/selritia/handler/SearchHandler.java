/*
 * Runs a topic search for the session's client and turns the search service's answer into the
 * mobile result. handle checks the session with findServerHash first. It then builds a
 * SelriTiaSearchService from the client and server refresh hashes and converts each found topic
 * with DtoConverter. It also copies the service's has-more flag. A persistence failure is logged
 * and its message becomes the result's error, with no topics set.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSearchTopicResult;
import com.vp.selritia.model.TWKSelriTiaSearchRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaSearchResultData;
import com.vp.vpserver.client.model.selritia.SearchResultDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.SelriTiaSearchService;
import core.log.Log2;

/**
 * Searches the topics that the user sees for the words, which go into the user's search history:
 * the answer is the first page of the topics found, and FetchSearchResults hands out the next.
 */
public class SearchHandler extends SelriTiaRequestHandler {

	public SearchHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaSearchRequestData requestData = (TWKSelriTiaSearchRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaSearchResultData resultData = new TWKSelritiaSearchResultData();
		result.setResultData(resultData);
		// When findServerHash returns null, it has already written the invalid-session message
		// into resultData, so this return needs no error of its own.
		SelriTiaServerRefreshHash serverHash = findServerHash(resultData);
		if (serverHash == null) {
			return result;
		}
		try {
			// A missing search text is searched as an empty string instead of being passed on as
			// null.
			String words = requestData.getSearchText() == null ? "" : requestData.getSearchText();
			// The service's answer is unwrapped with getValue before its topics and has-more flag
			// are read.
			SearchResultDTO searchResult = new SelriTiaSearchService(refreshHash, serverHash).searchTopics(words).getValue();
			TWKSearchTopicResult[] topics = new TWKSearchTopicResult[searchResult.getTopics().length];
			for (int i = 0; i < topics.length; i++) {
				topics[i] = DtoConverter.convertTopic(searchResult.getTopics()[i]);
			}
			resultData.setTopics(topics);
			// The has-more flag comes from the service unchanged; this handler does no paging of
			// its own.
			resultData.setHasMore(searchResult.isHasMore());
		} catch (PersistentException e) {
			Log2.error(e);
			resultData.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
