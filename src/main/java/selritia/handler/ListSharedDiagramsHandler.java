/*
 * Reads the shared diagrams through the shared-diagram service and converts each summary for the
 * client, one to one and in the service's order. The server-side reload flag is cleared before the
 * read and set again if the read fails.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramSummary;
import com.vp.selritia.model.TWKSelriTiaSharedDiagramsResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.DiagramSummaryDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.SharedDiagramService;
import core.log.Log2;

/**
 * Lists the diagrams shared with the user; the client shows them from now on, so a change of them
 * makes its next refresh ask for them again.
 */
public class ListSharedDiagramsHandler extends SelriTiaRequestHandler {

	public ListSharedDiagramsHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaSharedDiagramsResultData data = new TWKSelriTiaSharedDiagramsResultData();
		result.setResultData(data);
		SelriTiaServerRefreshHash serverHash = findServerHash(data);
		if (serverHash == null) {
			return result;
		}
		try {
			// The flag is cleared before the read rather than after it, so this handler does not
			// overwrite a true value set while the list is being read.
			serverHash.setSharedDiagramsReload(false);
			DiagramSummaryDTO[] diagrams = new SharedDiagramService(null, refreshHash, serverHash).showSharedDiagrams().getValue();
			TWKSelriTiaDiagramSummary[] summaries = new TWKSelriTiaDiagramSummary[diagrams.length];
			for (int i = 0; i < diagrams.length; i++) {
				summaries[i] = DtoConverter.convertDiagram(diagrams[i]);
			}
			data.setDiagrams(summaries);
		} catch (PersistentException e) {
			// Setting the flag back on failure keeps the list marked for reloading, so the
			// client's next refresh asks for it again instead of treating it as delivered.
			serverHash.setSharedDiagramsReload(true);
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
