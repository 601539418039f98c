package core.service;

/**
 * The outcome of a project access. Only app.user.RemoteService names it.
 */
public class ProjectAccessResult {
}
