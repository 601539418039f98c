package core.share;

/**
 * Which part of a published diagram is shared: all of it, only the listed elements or layers, or
 * all but the listed ones.
 */
public abstract class ShareOption {
}
