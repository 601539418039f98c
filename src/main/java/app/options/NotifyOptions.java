package app.options;

/**
 * What a scheduled notification mail should say beyond the update it reports.
 */
public class NotifyOptions {

	/** Whether a share covered several diagrams ("some diagrams") rather than one. */
	public Boolean multipleDiagrams;
}
