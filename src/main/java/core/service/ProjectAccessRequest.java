package core.service;

/**
 * A project access asked of the remote service. Only app.user.RemoteService names it.
 */
public class ProjectAccessRequest {
}
