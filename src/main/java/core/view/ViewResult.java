package core.view;

/**
 * A view the remote service answers with. Only app.user.RemoteService names it.
 */
public class ViewResult {
}
