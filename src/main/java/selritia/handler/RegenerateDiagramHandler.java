package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramResultData;
import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramDAO;
import com.vp.vpserver.server.model.VPUser;

import java.io.File;
import java.sql.Timestamp;

import org.orm.PersistentException;

import app.publish.WebDiagramFiles;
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
		TWProject owner = diagram.getProject() != null ? diagram.getProject() : diagram.getBranch().gettWProject();
		for (File[] thumbnails : new File[][] { WebDiagramFiles.listThumbnails(owner, diagram.getDiagramId()),
				WebDiagramFiles.listThumbnailPngs(owner, diagram.getDiagramId()) }) {
			for (int i = 0; thumbnails != null && i < thumbnails.length; i++) {
				thumbnails[i].delete();
			}
		}
		super.answer(user, project, diagram, element, requestData, data);
	}
}
