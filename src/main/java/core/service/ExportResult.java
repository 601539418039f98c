package core.service;

/**
 * The outcome of a project export. Only app.user.RemoteService names it.
 */
public class ExportResult {
}
