package core.service;

/**
 * A reference to a project. Only app.user.RemoteService names it.
 */
public class ProjectRef {
}
