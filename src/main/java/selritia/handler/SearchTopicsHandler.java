/*
 * Loads a page of topic search results through a SelriTiaSearchService built from the session's
 * refresh hash. It converts each topic DTO into the result type and reports whether more results
 * remain. The request argument itself is not read here.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaSearchResultData;
import com.vp.selritia.model.TWKSearchTopicResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.model.selritia.SearchResultDTO;

import app.convert.DtoConverter;
import app.notify.SelriTiaSearchService;
import core.log.Log2;

public class SearchTopicsHandler extends SelriTiaRequestHandler {

	public SearchTopicsHandler(SelriTiaClientRefreshHash refreshHash,
			String authToken) {
		super(refreshHash, authToken);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaSearchResultData resultData = new TWKSelritiaSearchResultData();
		SelriTiaSearchService service = new SelriTiaSearchService(refreshHash, null);
		try {
			// Any exception, including one from a missing result value, is logged and returned as
			// the error message, with topics left unset.
			SearchResultDTO searchResult = service.loadSearchResult().getValue();
			int length = searchResult.getTopics().length;
			TWKSearchTopicResult[] topics = new TWKSearchTopicResult[length];
			for (int i = 0; i < length; i++) {
				topics[i] = DtoConverter.convertTopic(searchResult.getTopics()[i]);
			}
			resultData.setTopics(topics);
			resultData.setHasMore(searchResult.isHasMore());
		} catch (Exception e) {
			Log2.error(e);
			resultData.setErrorMessage(e.getMessage());
		}

		// Attached after the try so the data reaches the result on success and failure alike.
		result.setResultData(resultData);
		return result;
	}

}
