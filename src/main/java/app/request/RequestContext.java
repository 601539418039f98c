package app.request;

/**
 * The context in which the request servlet hands a desktop client's request to its handler
 * (app.handler.BaseHandler); the handlers take all they need from the servlet request itself.
 */
public final class RequestContext {
}
