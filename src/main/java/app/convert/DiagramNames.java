package app.convert;

/**
 * Tag names of the BPMN diagram interchange (BPMNDI) elements, with the "bpmndi:" and "omgdc:"
 * prefixes that BpmnExporter declares on the definitions tag.
 */
public final class DiagramNames {

	private DiagramNames() {
	}

	public static final class Elements {

		private Elements() {
		}

		public static final String SHAPE = "bpmndi:BPMNShape";
		public static final String EDGE = "bpmndi:BPMNEdge";
		public static final String BOUNDS = "omgdc:Bounds";
	}
}
