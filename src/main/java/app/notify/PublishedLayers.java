package app.notify;

import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramLayer;

import java.util.HashSet;
import java.util.Set;

import core.diagram.DiagramElement;

/**
 * Which layers of a published diagram its viewers see, by the diagram's share layer option: 1
 * all layers, 2 only the listed layers, 3 all but the listed layers (any other value: all).
 */
public class PublishedLayers {

	private final int option;
	private final Set<String> layerIds = new HashSet<String>();

	private PublishedLayers(int option) {
		this.option = option;
	}

	/** The shared layers of the diagram as it is stored now. */
	public static PublishedLayers forDiagram(TWPublishDiagram diagram) {
		PublishedLayers layers = new PublishedLayers(diagram.getShareLayerOption());
		for (TWPublishDiagramLayer layer : diagram.layers.toArray()) {
			layers.layerIds.add(layer.getLayerId());
		}
		return layers;
	}

	/**
	 * @return whether viewers see the element: whether its layer is shared. An element on no
	 * layer is seen unless only listed layers are shared.
	 */
	public boolean isVisible(DiagramElement element) {
		return isVisible(element.getLayerId());
	}

	/** @return whether viewers see what lies on that layer (null: on no layer) */
	public boolean isVisible(String layerId) {
		switch (option) {
		case 2:
			return layerId != null && layerIds.contains(layerId);
		case 3:
			return layerId == null || !layerIds.contains(layerId);
		default:
			return true;
		}
	}
}
