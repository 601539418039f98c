package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramElement;
import com.vp.selritia.model.TWKSelriTiaDiagramResultData;
import com.vp.selritia.model.TWKSelriTiaOpenDiagramRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagramDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.orm.PersistentException;

import app.notify.DiagramIdResolver;
import app.notify.PublishedLayers;
import app.project.AuthorizationChecks;
import app.project.ProjectLoader;
import app.repository.ProjectHandle;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import common.error.LoadException;
import core.controller.DiagramController;
import core.log.Log2;
import core.model.ModelFile;
import lib.element.ModelElement;

/**
 * Opens a diagram of a project that the user sees (it is shared with the user, or the user is a
 * member or viewer of the project) from the project's latest revision, which the client keeps open
 * until it closes the diagram. A diagram not published yet is published now, under its name in
 * the project; the user's share of it is visited now. The answer is the published diagram and the
 * elements of it that its viewers see, by its shared layers.
 * <p>
 * The other requests about an opened diagram read it the same way and answer other parts of it.
 */
public class OpenDiagramHandler extends SelriTiaRequestHandler {

	public OpenDiagramHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		this(refreshHash, context.getUserId());
	}

	protected OpenDiagramHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaOpenDiagramRequestData requestData = (TWKSelriTiaOpenDiagramRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaDiagramResultData data = new TWKSelriTiaDiagramResultData();
		result.setResultData(data);
		SelriTiaServerRefreshHash serverHash = findServerHash(data);
		if (serverHash == null) {
			return result;
		}
		try {
			VPUser user = ProjectService.findUser(userId);
			ProjectHandle project = ProjectService.findProject(requestData.getProjectId(), false);
			if (project == null) {
				data.setErrorMessage("The project cannot be found on the server.");
				return result;
			}
			String vpDiagramId = requestData.getDiagramId();
			TWPublishDiagram diagram = DiagramIdResolver.findDiagram(project.getId(), vpDiagramId, requestData.getWireframeStateId());
			AuthorizationChecks.checkDiagramAccess(user.getId(), project.getId(), diagram == null ? null : diagram.getId());
			ModelFile model = readModel(serverHash, project, requestData, data);
			ModelElement element = model == null ? null : model.findElement(vpDiagramId);
			if (element == null) {
				data.setErrorMessage("The diagram " + vpDiagramId + " cannot be found in the project " + project.getName());
				return result;
			}
			if (diagram == null) {
				diagram = DiagramIdResolver.publish(project, vpDiagramId, requestData.getWireframeStateId(), element.getName(),
						element.getType(), user.getInfo().getName());
			}
			answer(user, project, diagram, element, requestData, data);
			data.setDiagramId(diagram.getDiagramId());
			data.setName(diagram.getName());
			data.setType(diagram.getType());
		} catch (PersistentException | AuthorizationException | LoadException | UncheckedIOException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}

	/**
	 * The model of the project that the diagram is read from, its latest revision, which the
	 * client keeps open; the data is told its revision.
	 * 
	 * @return null when the project has no file
	 */
	protected ModelFile readModel(SelriTiaServerRefreshHash serverHash, ProjectHandle project,
			TWKSelriTiaOpenDiagramRequestData requestData, TWKSelriTiaDiagramResultData data)
			throws PersistentException, LoadException {
		data.setRevision(project.getLatestRevision());
		ProjectLoader loader = serverHash.getProjectLoader();
		synchronized (loader) {
			DiagramController controller = loader.openProject(project.getId(), project.getBranch() != null, true);
			return controller == null ? null : controller.getModel();
		}
	}

	/**
	 * Tells the data what the request asks of the diagram: here the elements its viewers see, and
	 * the user's share of it is visited now.
	 * 
	 * @param element the diagram as the project file holds it
	 */
	protected void answer(VPUser user, ProjectHandle project, TWPublishDiagram diagram, ModelElement element,
			TWKSelriTiaOpenDiagramRequestData requestData, TWKSelriTiaDiagramResultData data) throws PersistentException {
		TWPublishSharedDiagramCriteria shares = new TWPublishSharedDiagramCriteria();
		shares.publishDiagramId.eq(diagram.getId());
		shares.createSharedToCriteria().userId.eq(user.getId());
		for (TWPublishSharedDiagram share : shares.listTWPublishSharedDiagram()) {
			share.setLastVisitedAt(new Timestamp(System.currentTimeMillis()));
			TWPublishSharedDiagramDAO.save(share);
		}
		List<ModelElement> visible = visibleElements(diagram, element);
		TWKSelriTiaDiagramElement[] elements = new TWKSelriTiaDiagramElement[visible.size()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = toElement(visible.get(i), null);
		}
		data.setElements(elements);
	}

	/**
	 * The shapes and connectors of the diagram, at any depth, that its viewers see: those on a
	 * shared layer, inside one that is seen.
	 */
	static List<ModelElement> visibleElements(TWPublishDiagram diagram, ModelElement element) {
		List<ModelElement> visible = new ArrayList<ModelElement>();
		collect(element, PublishedLayers.forDiagram(diagram), visible);
		return visible;
	}

	private static void collect(ModelElement parent, PublishedLayers layers, List<ModelElement> visible) {
		for (ModelElement child : parent.getChildren()) {
			if (child.getAttribute("id") != null && layers.isVisible(child.getAttribute("layerId"))) {
				visible.add(child);
				collect(child, layers, visible);
			}
		}
	}

	/**
	 * The element of that id that the diagram's viewers see; null when there is none, which the
	 * data is told.
	 */
	static ModelElement findVisibleElement(TWPublishDiagram diagram, ModelElement element, String id,
			TWKSelriTiaDiagramResultData data) {
		for (ModelElement visible : visibleElements(diagram, element)) {
			if (visible.getAttribute("id").equals(id)) {
				return visible;
			}
		}
		data.setErrorMessage("The element " + id + " cannot be found in the diagram " + diagram.getName());
		return null;
	}

	/**
	 * The element as the client gets it; with the diagram's layers, its details: all its attributes
	 * as its properties and the elements it holds that the diagram's viewers see.
	 */
	static TWKSelriTiaDiagramElement toElement(ModelElement element, PublishedLayers details) {
		TWKSelriTiaDiagramElement result = new TWKSelriTiaDiagramElement();
		result.setId(element.getAttribute("id"));
		result.setType(element.getType());
		result.setName(element.getName());
		result.setLayerId(element.getAttribute("layerId"));
		if (details != null) {
			result.setProperties(new TreeMap<String, String>(element.getAttributes()));
			List<TWKSelriTiaDiagramElement> children = new ArrayList<TWKSelriTiaDiagramElement>();
			for (ModelElement child : element.getChildren()) {
				if (details.isVisible(child.getAttribute("layerId"))) {
					children.add(toElement(child, null));
				}
			}
			result.setChildren(children.toArray(new TWKSelriTiaDiagramElement[children.size()]));
		}
		return result;
	}
}
