package app.workflow.convert;

/**
 * The namespace prefixes of one BPMN export and the tag names built from them. setPrefixes sets
 * them for the export and resetPrefixes returns to no prefixes. The values are static, so exports
 * running at the same time share them.
 */
public final class BpmnSyntax {

	private BpmnSyntax() {
	}

	/** Prefixes including their colon, e.g. "bpmn:"; empty for the default namespace. */
	public static String bpmnPrefix = "";
	public static String bpmndiPrefix = "";
	public static String omgdcPrefix = "";
	public static String omgdiPrefix = "";

	/** The tag names for the current prefixes. */
	public static Elements elements = new Elements();

	public static synchronized void setPrefixes(String bpmn, String bpmndi, String omgdc, String omgdi) {
		bpmnPrefix = bpmn == null ? "" : bpmn;
		bpmndiPrefix = bpmndi == null ? "" : bpmndi;
		omgdcPrefix = omgdc == null ? "" : omgdc;
		omgdiPrefix = omgdi == null ? "" : omgdi;
		elements = new Elements();
	}

	public static synchronized void resetPrefixes() {
		setPrefixes("", "", "", "");
	}

	/**
	 * The process level tags, named with the BPMN prefix in force when this was made.
	 */
	public static final class Elements {
		public final String definitions = bpmnPrefix + "definitions";
		public final String collaboration = bpmnPrefix + "collaboration";
		public final String participant = bpmnPrefix + "participant";
		public final String process = bpmnPrefix + "process";
	}
}
