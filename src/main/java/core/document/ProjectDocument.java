package core.document;

/**
 * A project document handed out by the remote service. Only app.user.RemoteService names it.
 */
public class ProjectDocument {
}
