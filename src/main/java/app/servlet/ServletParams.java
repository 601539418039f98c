package app.servlet;

/**
 * The settings of the servlet that hands requests to their handlers (RequestServlet), which the
 * request context carries to the handler; the shared-diagram (SelriTia) handler takes the
 * request's fields from the parameter table it gets beside them.
 */
public final class ServletParams {
}
