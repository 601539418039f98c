package core.service;

/**
 * The flow of an element. Only app.user.RemoteService names it.
 */
public class FlowRegistry {
}
