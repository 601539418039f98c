package core.protocol;

/**
 * The outcome of merging an uploaded project into the repository, as the merge request answers
 * it (written by common.protocol.MergeResultSerializer).
 */
public class MergeResult {
}
