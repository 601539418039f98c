package core.diagram;

import java.awt.Image;

/**
 * Draws a diagram.
 */
public interface DiagramGraphics {

	/** @return the image of the diagram, drawn as the option asks */
	Image renderImage(ImageOption option);
}
