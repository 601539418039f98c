package core.service;

/**
 * The outcome of a project import. Only app.user.RemoteService names it.
 */
public class ImportResult {
}
