package core.service;

/**
 * The options of a project import. Only app.user.RemoteService names it.
 */
public class ImportOptions {
}
