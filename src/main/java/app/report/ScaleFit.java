package app.report;

/**
 * How {@link ImageScaler} fits an image into the size asked for.
 */
public enum ScaleFit {
	/** Exactly the width and height asked for, whatever the image's proportions. */
	FIT_EXACT
}
