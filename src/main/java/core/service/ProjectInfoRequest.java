package core.service;

/**
 * Project information asked of the remote service. Only app.user.RemoteService names it.
 */
public class ProjectInfoRequest {
}
