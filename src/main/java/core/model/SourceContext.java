package core.model;

/**
 * The context that a project source reads its files in.
 */
public interface SourceContext {
}
