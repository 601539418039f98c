package core.service;

/**
 * The outcome of a report run. Only app.user.RemoteService names it.
 */
public class ReportResult {
}
