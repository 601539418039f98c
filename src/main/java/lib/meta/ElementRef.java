package lib.meta;

/**
 * A reference to a model element, by which the exporters find the element's id in the export.
 */
public interface ElementRef {
}
