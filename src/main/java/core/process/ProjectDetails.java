package core.process;

/**
 * The details of a project as the remote service tells them. Only app.user.RemoteService names it.
 */
public class ProjectDetails {
}
