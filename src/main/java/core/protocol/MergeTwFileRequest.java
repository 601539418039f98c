package core.protocol;

/**
 * A request to merge a teamwork file, as read by common.protocol.MergeTwFileParser.
 */
public class MergeTwFileRequest {
}
