package app.convert;

/**
 * Root of the converters that write one model element into the exported document.
 */
public abstract class ElementHandler {
}
