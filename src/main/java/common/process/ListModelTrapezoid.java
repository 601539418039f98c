package common.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.xml.XmlElement;

/**
 * A list model trapezoid of a process type definition (the .dat file of a process type, see
 * common.trapezoid.TrapezoidFileReader): what the trapezoid lists and by what, the ids of its
 * process step, detail step, work item and working and new revisions, the processes it belongs
 * to, and the names of the properties that hold the project id and the process id.
 */
public class ListModelTrapezoid {

	private final String listModelType;
	private final String listModelBy;
	private final String listModelByTaggedValueName;
	private final String processStepId;
	private final String detailStepId;
	private final String workItemId;
	private final String workingRevisionId;
	private final String newRevisionId;
	private final String[] processIds;
	private final String processProjectIdPropName;
	private final String processProcessIdPropName;

	/**
	 * Reads a ListModelTrapezoid element of a definition: its attributes, and the id attribute of
	 * each Process element inside it.
	 */
	public ListModelTrapezoid(XmlElement element) {
		listModelType = element.getAttribute("listModelType");
		listModelBy = element.getAttribute("listModelBy");
		listModelByTaggedValueName = element.getAttribute("listModelByTaggedValueName");
		processStepId = element.getAttribute("processStepId");
		detailStepId = element.getAttribute("detailStepId");
		workItemId = element.getAttribute("workItemId");
		workingRevisionId = element.getAttribute("workingRevisionId");
		newRevisionId = element.getAttribute("newRevisionId");
		processProjectIdPropName = element.getAttribute("processProjectIdPropName");
		processProcessIdPropName = element.getAttribute("processProcessIdPropName");
		List<String> ids = new ArrayList<String>();
		Iterator<XmlElement> processes = element.getChildren("Process");
		while (processes.hasNext()) {
			String id = processes.next().getAttribute("id");
			if (id != null) {
				ids.add(id);
			}
		}
		processIds = ids.toArray(new String[ids.size()]);
	}

	public String getListModelType() {
		return listModelType;
	}

	public String getListModelBy() {
		return listModelBy;
	}

	public String getListModelByTaggedValueName() {
		return listModelByTaggedValueName;
	}

	public String getProcessStepId() {
		return processStepId;
	}

	public String getDetailStepId() {
		return detailStepId;
	}

	public String getWorkItemId() {
		return workItemId;
	}

	public String getWorkingRevisionId() {
		return workingRevisionId;
	}

	public String getNewRevisionId() {
		return newRevisionId;
	}

	/** The ids of the processes the trapezoid belongs to; empty when none. */
	public String[] getProcessIds() {
		return processIds;
	}

	public String getProcessProjectIdPropName() {
		return processProjectIdPropName;
	}

	public String getProcessProcessIdPropName() {
		return processProcessIdPropName;
	}
}
