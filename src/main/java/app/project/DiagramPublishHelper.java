/*
 * Sets up diagram controllers for publishing and turns a published diagram's settings into a share
 * option. A created controller always reports itself enabled, so registering and unregistering it
 * always changes the controller registry. Both run under one shared lock, which also installs a
 * default service the first time if none is set. The share option comes from an explicit element
 * selection when one is given, and otherwise from the diagram's stored layer setting.
 */
package app.project;

import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramLayer;
import com.vp.vpserver.server.model.TWPublishDiagramLayerSetCollection;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import app.notify.PublishedLayers;
import core.controller.DiagramController;
import core.diagram.DiagramElement;
import core.diagram.DiagramGraphics;
import core.diagram.DiagramModel;
import core.diagram.ImageOption;
import core.impl.DefaultService;
import core.registry.ControllerRegistry;
import core.share.ShareAllOption;
import core.share.ShareExcludedOption;
import core.share.ShareIncludedOption;
import core.share.ShareOption;
import core.spi.ServiceLocator;

public class DiagramPublishHelper {

	/**
	 * The controller is given a user story provider that reads stories from the database.
	 */
	public static DiagramController createController() {
		DiagramController controller = new EnabledDiagramController(false, true);
		controller.setUserStoryProvider(new UserStoryLookup());
		return controller;
	}

	/**
	 * One lock for register and unregister, so installing the default service and changing the
	 * registry never interleave across threads.
	 */
	private static final Object lock = new SyncLock();

	public static void registerController(DiagramController controller) {
		synchronized (lock) {
			if (ServiceLocator.getService() == null) {
				ServiceLocator.setService(new DefaultService());
			}
			if (controller.isEnabled()) {
				ControllerRegistry.getInstance().register(controller);
			}
		}
	}

	public static void unregisterController(DiagramController controller) {
		synchronized (lock) {
			if (controller.isEnabled()) {
				ControllerRegistry.getInstance().unregister(controller);
			}
		}
	}

	/**
	 * In test mode it returns a 1x1 transparent image and does not render.
	 */
	public static Image getDiagramImage(DiagramGraphics gc, ImageOption option, boolean test) {
		if (test) {
			return new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
		} else {
			return gc.renderImage(option);
		}
	}

	public static ShareOption createShareOption(TWPublishDiagram diagram, DiagramModel model, String[] selectedDiagramElements) {
		// With a selection, the result keeps only ids that exist in the model and are visible
		// under the diagram's published layers. If none pass, the included list is empty.
		if (selectedDiagramElements != null && selectedDiagramElements.length > 0) {
			PublishedLayers layers = PublishedLayers.forDiagram(diagram);
			List<String> filtering = new ArrayList<>();
			for (String id : selectedDiagramElements) {
				DiagramElement diagramElement = model.findElement(id);
				if (diagramElement != null && layers.isVisible(diagramElement)) {
					filtering.add(id);
				}
			}
			return new ShareIncludedOption(model, filtering.toArray(new String[filtering.size()]));
		} else {
			ShareOption options = null;
			// Setting 1 shares everything, 2 includes only the diagram's layers and 3 excludes
			// them. Any other value returns null.
			switch (diagram.getShareLayerOption()) {
			case 1:
				options = new ShareAllOption();
				break;
			case 2:
				options = new ShareIncludedOption(model, getLayerIds(diagram.layers));
				break;
			case 3:
				options = new ShareExcludedOption(model, getLayerIds(diagram.layers));
				break;
			default:
				break;
			}
			return options;
		}

	}

	/**
	 * Returns the layer ids in the order the collection's array gives them.
	 */
	private static String[] getLayerIds(TWPublishDiagramLayerSetCollection layers) {
		TWPublishDiagramLayer[] layerItems = layers.toArray();
		String[] ids = new String[layerItems.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = layerItems[i].getLayerId();
		}
		return ids;
	}

}
