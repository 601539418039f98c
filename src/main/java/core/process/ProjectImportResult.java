package core.process;

/**
 * The outcome of a project file import. Only app.user.RemoteService names it.
 */
public class ProjectImportResult {
}
