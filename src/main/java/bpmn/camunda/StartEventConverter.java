/*
 * Handles start events in two steps. During export, a non-empty mainForm property becomes the
 * exporter's default prefix, which user task conversion reads as the form name when its own
 * mainForm flag is set. When the node is built, the start event gets a fixed initiator variable
 * and a JSON form key for that form.
 */
package bpmn.camunda;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.workflow.convert.BpmnExporter;
import app.workflow.convert.ModelFormRef;
import app.workflow.convert.WorkflowLoader;
import lib.xml.XmlElement;

public class StartEventConverter extends FlowNodeConverter {
	@Override
	protected void registerMainForm(final GraphNode node, final BpmnExporter ctx) {
		super.registerMainForm(node, ctx);

		final ModelElement elem = node.getElement();
		if (elem == null) {
			return;
		}
		final String form = elem.getStringProperty("mainForm");
		if (form != null && form.length() > 0) {
			ctx.setDefaultPrefix(form);
		}
	}

	@Override
	public XmlElement createNode(final XmlElement parent, final ModelElement elem, final BpmnExporter ctx) {
		final XmlElement tag = super.createFlowNode(parent, elem, BpmnNames.START_EVENT, ctx);
		// User tasks refer to this variable as ${_initiator} when assignedTo is -101.
		tag.setAttribute("camunda:initiator", "_initiator");

		final String mainFormName = elem.getStringProperty("mainForm");
		if (mainFormName != null && mainFormName.length() > 0) {
			final JsonObject o = new JsonObject();
			o.addProperty("formId", mainFormName);
			o.addProperty("flowElementId", elem.getElementId());

			final ModelFormRef[] forms = WorkflowLoader.loadWebDiagrams(new String[] { mainFormName });
			if (forms != null && forms.length > 0) {
				final ModelFormRef form = forms[0];
				// Only the first loaded form is read; a non-null modelSchemaId becomes
				// instanceKey, e.g. {"formId":"f","flowElementId":"s1","instanceKey":"k"}.
				final JsonObject json = new JsonParser().parse(form.formJson).getAsJsonObject();
				final JsonElement sid = json.get("modelSchemaId");
				if (sid != null && !sid.isJsonNull()) {
					o.addProperty("instanceKey", sid.getAsString());
				}
			}
			final String str = o.toString();
			tag.setAttribute("camunda:formKey", str);
		}
		return tag;
	}
}
