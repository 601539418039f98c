package core.service;

/**
 * A project folder of the remote service. Only app.user.RemoteService names it.
 */
public class ProjectFolder {
}
