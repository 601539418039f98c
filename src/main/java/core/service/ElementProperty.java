package core.service;

/**
 * A property of an element. Only app.user.RemoteService names it.
 */
public class ElementProperty {
}
