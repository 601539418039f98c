package core.service;

/**
 * A project export asked of the remote service. Only app.user.RemoteService names it.
 */
public class ExportRequest {
}
