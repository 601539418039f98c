package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramResultData;
import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.VPUser;

import org.orm.PersistentException;

import app.notify.PublishedLayers;
import app.project.ProjectLoader;
import app.repository.ProjectHandle;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import lib.element.ModelElement;

/**
 * The details of an opened diagram: all its properties and the elements it holds, and the
 * revisions of its project, the latest first, to open an earlier one from.
 */
public class OpenDiagramDetailHandler extends OpenDiagramHandler {

	public OpenDiagramDetailHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context);
	}

	@Override
	protected void answer(VPUser user, ProjectHandle project, TWPublishDiagram diagram, ModelElement element,
			TWKSelriTiaOpenDiagramRequestData requestData, TWKSelriTiaDiagramResultData data) throws PersistentException {
		data.setElement(toElement(element, PublishedLayers.forDiagram(diagram)));
		data.setRevisions(DiagramLookup.getInstance().listRevisions(
				ProjectLoader.resolveUserForProject(project.getId(), project.getBranch() != null), project.getId(), null, null)
				.getRevisions());
	}
}
