package core.process;

/**
 * A project found by name through the remote service. Only app.user.RemoteService names it.
 */
public class ProjectInfo {
}
