package app.report;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scales images, such as diagram pictures and their thumbnails.
 */
public class ImageScaler {

	private ImageScaler() {
	}

	/**
	 * @return a new image of the size asked for (at least 1 by 1 pixel); the given one is left as
	 *         it is
	 */
	public static BufferedImage resize(BufferedImage image, ScaleQuality quality, ScaleFit fit, int width, int height) {
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		int type = image.getTransparency() == BufferedImage.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage current = image;
		int w = image.getWidth();
		int h = image.getHeight();
		// Shrinking by halves keeps the detail that one bicubic step over many pixels loses.
		do {
			w = w / 2 >= width ? w / 2 : width;
			h = h / 2 >= height ? h / 2 : height;
			current = draw(current, type, w, h);
		} while (w != width || h != height);
		return current;
	}

	private static BufferedImage draw(BufferedImage source, int type, int width, int height) {
		BufferedImage target = new BufferedImage(width, height, type);
		Graphics2D g = target.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.drawImage(source, 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		return target;
	}
}
