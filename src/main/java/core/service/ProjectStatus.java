package core.service;

/**
 * The status of a session's project. Only app.user.RemoteService names it.
 */
public class ProjectStatus {
}
