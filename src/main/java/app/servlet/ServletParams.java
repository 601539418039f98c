package app.servlet;

/**
 * The settings of the servlet that hands shared-diagram (SelriTia) requests to their handler; the
 * handler takes the request's fields from the parameter table it gets beside it.
 */
public final class ServletParams {
}
