package app.report;

/**
 * How carefully {@link ImageScaler} scales.
 */
public enum ScaleQuality {
	/** Bicubic interpolation, in halving steps when shrinking a lot. */
	ULTRA_QUALITY
}
