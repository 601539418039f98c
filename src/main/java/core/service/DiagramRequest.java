package core.service;

/**
 * A diagram asked of the remote service. Only app.user.RemoteService names it.
 */
public class DiagramRequest {
}
