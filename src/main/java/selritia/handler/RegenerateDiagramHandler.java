package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramResultData;
import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramDAO;
import com.vp.vpserver.server.model.VPUser;

import java.sql.Timestamp;

import org.orm.PersistentException;

import app.notify.PublisherThumbnailUpdateThread;
import app.repository.ProjectHandle;
import lib.element.ModelElement;

/**
 * Publishes an opened diagram anew from the project's latest revision: it takes its name and type
 * there, is modified now by the user, and its stored thumbnails are deleted, so that they are drawn
 * anew when next shown. The answer is that of OpenDiagram.
 */
public class RegenerateDiagramHandler extends OpenDiagramHandler {

	public RegenerateDiagramHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	protected void answer(VPUser user, ProjectHandle project, TWPublishDiagram diagram, ModelElement element,
			TWKSelriTiaOpenDiagramRequestData requestData, TWKSelriTiaDiagramResultData data) throws PersistentException {
		if (element.getName() != null) {
			diagram.setName(element.getName());
		}
		diagram.setType(element.getType());
		diagram.setLastModifiedAt(new Timestamp(System.currentTimeMillis()));
		diagram.setLastModifiedByUserName(user.getInfo().getName());
		TWPublishDiagramDAO.save(diagram);
		PublisherThumbnailUpdateThread.dropStaleThumbnails(diagram);
		super.answer(user, project, diagram, element, requestData, data);
	}
}
