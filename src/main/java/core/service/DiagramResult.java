package core.service;

/**
 * The outcome of a diagram creation. Only app.user.RemoteService names it.
 */
public class DiagramResult {
}
