package core.service;

/**
 * A report asked of the remote service. Only app.user.RemoteService names it.
 */
public class ReportRequest {
}
