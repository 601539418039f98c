/*
 * Turns a user task into a Camunda user task tag. On top of the shared flow-node content it sets
 * an assignee, a due date expression and a JSON form key, then writes the default flow with the
 * gateway helper. The form key names the task's own form, or the exporter's default prefix when
 * mainForm is set. Configured actions are appended to the key as caption/value pairs.
 */
package bpmn.camunda;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import app.blueprint.FormMissingWarning;
import app.bpmn.DueDateKind;
import app.bpmn.DurationUnit;
import app.bpmn.ElementType;
import app.bpmn.ModelElement;
import app.workflow.convert.BpmnExporter;
import app.workflow.convert.ModelFormRef;
import app.workflow.convert.WorkflowLoader;
import lib.xml.XmlElement;

public class UserTaskConverter extends FlowNodeConverter {
	@Override
	public XmlElement createNode(final XmlElement parent, final ModelElement elem, final BpmnExporter ctx) {
		final XmlElement tag = super.createFlowNode(parent, elem, BpmnNames.USER_TASK, ctx);
		final String as = elem.getStringProperty("assignedTo");
		if ((as != null) && (as.length() > 0)) {
			// -101 maps to the initiator variable set on start events; any other non-empty value
			// is used as the assignee as is.
			if (as.equals("-101")) {
				tag.setAttribute("camunda:assignee", "${_initiator}");
			} else {
				tag.setAttribute("camunda:assignee", as);
			}
		}

		final DueDateKind dueDateType = DueDateKind.fromLabel(elem.getStringProperty("dueDate"));
		switch (dueDateType) {
		case Unspecified:
			break;
		case Duration:
			final float duration = elem.getFloatProperty("dueDateDuration", 0);
			// A zero duration writes no due date. For example, 2 with unit Hours gives
			// ${dateTime().plusHours(2.0)}, because the float keeps its decimal part when
			// concatenated; unlisted units fall back to plusDays.
			if (duration != 0f) {
				final DurationUnit units = DurationUnit.fromLabel(elem.getStringProperty("dueDateDurationUnit"));
				String method;
				switch (units) {
				case Minutes:
					method = "plusMinutes";
					break;
				case Hours:
					method = "plusHours";
					break;
				case Days:
					method = "plusDays";
					break;
				case Weeks:
					method = "plusWeeks";
					break;
				case Months:
					method = "plusMonths";
					break;
				default:
					method = "plusDays";
				}
				final String expr = "dateTime()." + method + "(" + duration + ")";
				tag.setAttribute("camunda:dueDate", "${" + expr + "}");
			}
			break;
		case Variable:
			final String varExpr = elem.getStringProperty("dueDateVariable");
			if (varExpr != null && varExpr.length() > 0) {
				// The variable property is wrapped verbatim, so dueVar becomes ${dueVar}; an empty
				// property leaves the attribute unset.
				tag.setAttribute("camunda:dueDate", "${" + varExpr + "}");
			}

		}

		final boolean mainForm = elem.getBooleanProperty("mainForm", false);
		String formName;
		if (mainForm) {
			formName = ctx.getDefaultPrefix();
		} else {
			formName = elem.getStringProperty("form");
		}
		// With no form name, the task gets no formKey and a warning is scheduled that records
		// whether the name came from the main form.
		if (formName == null || formName.length() == 0) {
			ctx.schedule(new FormMissingWarning(elem.getName(), mainForm));
		} else {
			final JsonObject o = new JsonObject();
			o.addProperty("formId", formName);
			o.addProperty("flowElementId", elem.getElementId());

			final ModelFormRef[] forms = WorkflowLoader.loadWebDiagrams(new String[] { formName });
			if (forms != null && forms.length > 0) {
				final ModelFormRef form = forms[0];
				final JsonObject json = new JsonParser().parse(form.formJson).getAsJsonObject();
				final JsonElement sid = json.get("modelSchemaId");
				if (sid != null && !sid.isJsonNull()) {
					o.addProperty("instanceKey", sid.getAsString());
				}
			}

			final JsonArray actionsArray = new JsonArray();
			boolean hasActions = false;

			final String actions = elem.getStringProperty("multipleActions");
			// Each simple action becomes {"caption":a,"value":{varName:a}}; for example, Approve
			// and Reject with variable decision give two entries that set decision to the chosen
			// caption.
			if ("Simple".equals(actions)) {
				final String varName = elem.getStringProperty("actionVariable");
				final String simpleActions[] = elem.getStringArrayProperty("simpleActions");
				for (final String action : (simpleActions != null ? simpleActions : new String[0])) {
					hasActions = true;
					final JsonObject json = new JsonObject();
					json.addProperty("caption", action);

					final JsonObject valuesObj = new JsonObject();
					valuesObj.addProperty(varName, action);

					json.add("value", valuesObj);
					actionsArray.add(json);
				}
			} else if ("Advanced".equals(actions)) {
				final String advancedActions[] = elem.getStringArrayProperty("advancedActions");
				if (advancedActions != null && advancedActions.length > 0) {
					ModelElement advancedActionElements[] = WorkflowLoader.loadElements(advancedActions,
							ElementType.AdvancedAction, ctx.getModelRoot(), ctx.getProjectName(), ctx.getVersion());
					if (advancedActionElements != null && advancedActionElements.length > 0) {
						// Indexing by element id keeps the output in the order of the
						// advancedActions property and skips names that did not load.
						final Map<String, ModelElement> elements = new HashMap<String, ModelElement>();
						for (ModelElement action : advancedActionElements) {
							elements.put(action.elementId, action);
						}
						for (String actionName : advancedActions) {
							final ModelElement action = elements.get(actionName);
							if (action == null) {
								continue;
							}

							hasActions = true;
							final JsonObject json = new JsonObject();
							json.addProperty("caption", action.getName());

							// The entry is added before its value is filled in, and the value
							// object is attached only when property elements load, so such an
							// action has only a caption.
							actionsArray.add(json);

							final String properties[] = action.getStringArrayProperty("properties");
							if (properties != null && properties.length > 0) {
								ModelElement propertyElements[] = WorkflowLoader.loadElements(properties,
										ElementType.NameValue, ctx.getModelRoot(), ctx.getProjectName(), ctx.getVersion());
								if (propertyElements != null && propertyElements.length > 0) {
									final JsonObject assignments = new JsonObject();
									json.add("value", assignments);

									final Map<String, ModelElement> props = new HashMap<String, ModelElement>();
									for (ModelElement prop : propertyElements) {
										props.put(prop.elementId, prop);
									}

									// Each loaded NameValue element maps its name to its value
									// property; a repeated name overwrites the earlier one.
									for (String propName : properties) {
										final ModelElement prop = props.get(propName);
										if (prop != null) {
											assignments.addProperty(prop.getName(), prop.getStringProperty("value"));
										}
									}
								}
							}

						}
					}
				}
			}
			// The actions key appears only if at least one action was produced, so an empty simple
			// list or unloaded advanced actions leave it out.
			if (hasActions) {
				o.add("actions", actionsArray);
			}

			final String str = o.toString();
			tag.setAttribute("camunda:formKey", str);
		}

		// This tag is never a parallel gateway, so only the first default flow is written and
		// later ones warn.
		GatewayConverter.addDefaultFlows(tag, elem, ctx);
		return tag;
	}

	@Override
	protected boolean isContainer() {
		return true;
	}

	@Override
	public boolean isInteractive() {
		return true;
	}
}
