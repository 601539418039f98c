package core.service;

/**
 * A project file asked of the remote service. Only app.user.RemoteService names it.
 */
public class ProjectFileRequest {
}
