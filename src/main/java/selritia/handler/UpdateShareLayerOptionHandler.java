/*
 * Replaces a published diagram's layer option and layer list in one save. handle rejects options
 * outside 1 to 3 before touching the database, then checks project access and resolves the
 * diagram. It clears every existing layer row and adds one row per requested layer id unless the
 * option is 1. Failures are logged and returned as the error message.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaShareLayerOptionRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramDAO;
import com.vp.vpserver.server.model.TWPublishDiagramLayer;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.orm.PersistentException;

import app.notify.DiagramIdResolver;
import app.project.AuthorizationChecks;
import app.project.InstanceConfig;
import app.repository.ProjectService;
import core.log.Log2;

/**
 * Sets which layers of a published diagram its viewers see: 1 all, 2 only the listed layers, 3
 * all but the listed layers.
 */
public class UpdateShareLayerOptionHandler extends SelriTiaRequestHandler {

	public UpdateShareLayerOptionHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaShareLayerOptionRequestData requestData = (TWKSelriTiaShareLayerOptionRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData data = new TWKSelritiaResultData();
		result.setResultData(data);
		int option = requestData.getShareLayerOption();
		// The range check runs before any lookup, so an unknown option costs no database work.
		if (option < 1 || option > 3) {
			data.setErrorMessage("Unknown share layer option " + option);
			return result;
		}
		try {
			AuthorizationChecks.checkDiagramAccess(ProjectService.findUser(userId).getId(), requestData.getProjectId(), null);
			TWPublishDiagram diagram = DiagramIdResolver.findDiagram(requestData.getProjectId(), requestData.getDiagramId(),
					requestData.getWireframeStateId());
			if (diagram == null) {
				data.setErrorMessage("The diagram " + requestData.getDiagramId() + " is not published in " + requestData.getProjectId());
				return result;
			}
			diagram.setShareLayerOption(option);
			// Each old layer is both removed from the diagram's collection and deleted as a
			// persistent object, so none remain after the save.
			for (TWPublishDiagramLayer layer : diagram.layers.toArray()) {
				diagram.layers.remove(layer);
				VPServerDesignPersistentManager.instance().deleteObject(layer);
			}
			// Option 1 keeps no layer list. Option 2 or 3 with null layer ids ends with an empty
			// list. Example: option 3 with ids a and b adds two rows.
			if (option != 1 && requestData.getLayerIds() != null) {
				for (String layerId : requestData.getLayerIds()) {
					TWPublishDiagramLayer layer = new TWPublishDiagramLayer();
					// Each new layer row is stamped with the current organization id.
					layer.setOrgId(InstanceConfig.getCurrentOrganizationId());
					layer.setLayerId(layerId);
					diagram.layers.add(layer);
				}
			}
			// One save persists the new option and the new layer rows together.
			TWPublishDiagramDAO.save(diagram);
		} catch (PersistentException | AuthorizationException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
