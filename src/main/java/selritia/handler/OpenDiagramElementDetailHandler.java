/*
 * Looks up one element of an opened diagram after the inherited open path has read and authorized
 * the diagram. It returns that element with all its properties and the children on shared layers,
 * but only if the element is itself visible.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramResultData;
import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.VPUser;

import app.notify.PublishedLayers;
import app.repository.ProjectHandle;
import app.user.LicenseHolder;
import lib.element.ModelElement;

/**
 * The details of an element of an opened diagram that its viewers see: all its properties and the
 * elements it holds.
 */
public class OpenDiagramElementDetailHandler extends OpenDiagramHandler {

	public OpenDiagramElementDetailHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context);
	}

	@Override
	protected void answer(VPUser user, ProjectHandle project, TWPublishDiagram diagram, ModelElement element,
			TWKSelriTiaOpenDiagramRequestData requestData, TWKSelriTiaDiagramResultData data) {
		// An id that no visible element carries leaves the element unset. This includes one nested
		// under a hidden parent, and the lookup has already set the error message.
		ModelElement selected = findVisibleElement(diagram, element, requestData.getElementId(), data);
		if (selected != null) {
			data.setElement(toElement(selected, PublishedLayers.forDiagram(diagram)));
		}
	}
}
