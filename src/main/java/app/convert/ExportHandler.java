package app.convert;

/**
 * Root of the export stages that write model data referenced by the converted elements.
 */
public abstract class ExportHandler {
}
