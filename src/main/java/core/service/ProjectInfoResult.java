package core.service;

/**
 * Project information the remote service answers with. Only app.user.RemoteService names it.
 */
public class ProjectInfoResult {
}
