package core.service;

/**
 * The report manager of the remote service. Only app.user.RemoteService names it.
 */
public class ReportManager {
}
