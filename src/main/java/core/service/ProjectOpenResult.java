package core.service;

/**
 * The outcome of opening a project. Only app.user.RemoteService names it.
 */
public class ProjectOpenResult {
}
