package core.report;

/**
 * A parameter of a view asked of the remote service. Only app.user.RemoteService names it.
 */
public class ReportParam {
}
