package core.share;

/**
 * Shares the whole diagram.
 */
public class ShareAllOption extends ShareOption {
}
