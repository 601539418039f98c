package core.diagram;

/**
 * How a diagram image is drawn (see DiagramGraphics).
 */
public class ImageOption {
}
