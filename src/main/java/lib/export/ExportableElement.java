package lib.export;

/**
 * Marks a converter of model elements that takes part in a model export: the exporter finds the
 * converter of each element among the exportable ones.
 */
public interface ExportableElement {
}
