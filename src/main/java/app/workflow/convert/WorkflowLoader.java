/*
 * Loads diagram content and builds a ModelIndex from a diagram document plus model records fetched
 * over GraphQL. buildModel walks the document's nodes, buckets their flow nodes and connections by
 * ElementType, and fetches the matching records through loadElements and fetchModelsByIds. It
 * wraps each record as a GraphNode in a single Process, then resolves links. When an organization
 * id is given, schemas for every ElementType are also loaded through queryModelsByIds. Request
 * failures are logged and give empty or partial results.
 */
package app.workflow.convert;

import app.bpmn.ElementType;
import app.bpmn.GraphNode;
import app.bpmn.ModelElement;
import app.bpmn.ModelIndex;
import app.bpmn.NodeType;
import app.bpmn.Process;
import repository.graphql.GraphQlClient;
import app.project.FormPoster;
import app.project.InstanceConfig;
import app.project.JwtTokens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vp.vpserver.server.diagram.rest.WDProjectResource;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.orm.PersistentException;

import common.diagram.Connection;
import common.diagram.DiagramDocument;
import common.diagram.DiagramNode;
import common.diagram.FlowNode2;
import core.log.Log2;

public class WorkflowLoader {

  /**
   * Looks up diagrams by gallery id, excluding status 2, and loads each one's latest revision
   * through its project. An I/O failure on one diagram is logged and only that diagram is dropped.
   * A PersistentException anywhere in the outer block ends the loop and returns the records
   * gathered so far.
   */
  public static ModelFormRef[]loadWebDiagrams(String[] webDiagramIds) {
    Collection<ModelFormRef> diagramRecords = new ArrayList<ModelFormRef>();
    try {
      WebDiagramCriteria localWebDiagramCriteria = new WebDiagramCriteria();
      localWebDiagramCriteria.status.ne((short) 2);
      localWebDiagramCriteria.galleryId.in(webDiagramIds);
      WebDiagram[] localWebDiagrams = localWebDiagramCriteria.listWebDiagram();
      if (localWebDiagrams != null) {
        for (WebDiagram diagram : localWebDiagrams) {
          try {
            TWProject project = TWProjectDAO.loadByProjectId(diagram.getProjectId());
            String diagramContent = WDProjectResource.loadDiagramContent(project, diagram.getDiagramId(), diagram.getLatestRevision());
            diagramRecords.add(new ModelFormRef(diagram.getGalleryId(), diagram.getName(), diagramContent));

          } catch (UnsupportedEncodingException e) {
            Log2.error(e);
          } catch (FileNotFoundException e) {
            Log2.error(e);
          } catch (IOException e) {
            Log2.error(e);
          }
        }
      }
    } catch (PersistentException e) {
      Log2.error(e);
    }

    return diagramRecords.toArray(new ModelFormRef[diagramRecords.size()]);
  }

  /**
   * All document nodes feed one Process, but only the first node's id becomes the process id, and
   * its _WorkflowDiagram record supplies the name. With no nodes, processId stays null; with an
   * empty fetch, the name and process record stay null.
   */
  public static ModelIndex buildModel(DiagramDocument document, Integer organizationId, String endpoint) {
    Map<ElementType, Collection<ElementRecord>> elementListMap = new HashMap<ElementType, Collection<ElementRecord>>();
    String processId = null;
    String processName = null;
    JsonObject process = null;
    Iterator<DiagramNode> iter = document.getNodes();
    while (iter.hasNext()) {
      DiagramNode node = iter.next();
      if (processId == null) {
        processId = node.getId();
        JsonObject[] list = fetchModelsByIds(new String[]{processId}, "_WorkflowDiagram", endpoint, organizationId);
        if (list != null && list.length > 0) {
          process = list[0];
          processName = process.get("name").getAsString();
        }
      }
      Iterator<FlowNode2> iter2 = node.getFlowNodes();
      while (iter2.hasNext()) {
        FlowNode2 flowNode = iter2.next();
        // Types with no ElementType mapping are dropped here and never reach the model.
        ElementType elementType = ElementType.fromBpmnName(flowNode.getType());
        if (elementType == null) continue;
        String elementId = flowNode.getId();
        String elementName = flowNode.getName();
        Collection<ElementRecord> elementList = elementListMap.get(elementType);
        if (elementList == null) {
          elementList = new ArrayList<ElementRecord>();
          elementListMap.put(elementType, elementList);
        }
        elementList.add(new ElementRecord(elementId, elementName, flowNode));
      }

      Iterator<Connection> iter3 = node.getConnections();
      while (iter3.hasNext()) {
        Connection connection = iter3.next();
        ElementType elementType = ElementType.fromBpmnName(connection.getType());
        if (elementType == null) {
          continue;
        }
        String elementId = connection.getId();
        String elementName = connection.getName();
        Collection<ElementRecord> elementList = elementListMap.get(elementType);
        if (elementList == null) {
          elementList = new ArrayList<ElementRecord>();
          elementListMap.put(elementType, elementList);
        }
        elementList.add(new ElementRecord(elementId, elementName, connection));
      }
    }

    Process processNode = new Process(processId, processName, process);
    ModelIndex model = new ModelIndex(processNode);
    // queryModelsByIds takes an int, so the schema load runs only when organizationId is non-null;
    // each schema is stored under its name.
    if (organizationId != null) {
      // load meta model schemas
      Collection<String> typeIdList = new ArrayList<String>();
      for (ElementType elementType: ElementType.values()) {
        typeIdList.add(elementType.bpmnName);
      }
      JsonObject[] loadedMetaData = queryModelsByIds(typeIdList.toArray(new String[typeIdList.size()]), "_ModelSchema", organizationId, endpoint);
      for (JsonObject meta : loadedMetaData) {
        String name = meta.get("name").getAsString();
        model.putJson(name, meta);
      }
    }

    // elementListMap is a HashMap, so the order in which types, and therefore process children,
    // are added is not fixed.
    for (ElementType elementType : elementListMap.keySet()) {
      Collection<ElementRecord> elementMap = elementListMap.get(elementType);
      Map<String, ElementRecord> elementListNode = new HashMap<String, ElementRecord>();
      Collection<String> idList = new ArrayList<String>();
      if (elementMap.size() > 0) {
        // The record's name field is sent as the lookup id, and results are matched back on their
        // element id. Two records with the same name share one map entry, so only the later one
        // gets a GraphNode.
        for (ElementRecord element : elementMap) {
          idList.add(element.name);
          elementListNode.put(element.name, element);
        }
      }
      ModelElement[] elements = loadElements(idList.toArray(new String[idList.size()]), elementType, model, endpoint, organizationId);
      if (elements != null) {
        for (ModelElement element : elements) {
          ElementRecord elementNode = elementListNode.get(element.getElementId());
          if (elementNode == null) continue;
          String nodeId = elementNode.id;
          // The GraphNode takes the diagram element's id, while its ModelElement keeps the fetched
          // record's id.
          GraphNode graphNode = new GraphNode(nodeId, NodeType.fromElementType(elementType), element);
          // Flow-node records get a node reference and connection records get a flow reference.
          if (elementNode.flowNode != null) {
            graphNode.setNodeRef(elementNode.flowNode);
          } else if (elementNode.connection != null) {
            graphNode.setFlowRef(elementNode.connection);
          }

          processNode.addChild(graphNode);
          model.putNode(graphNode);
        }
      }
    }

    // resolve links between nodes & elements
    GraphNode[] allNodes = model.getAllNodes();
    // Resolution runs only after every node is in the index, so references between nodes can be
    // found. Element links are resolved after that.
    for (GraphNode node : allNodes) {
      node.resolve(model);
    }
    ModelElement[] allElements = model.getAllElements();
    for (ModelElement element : allElements) {
      element.resolveLinks();
    }

    return model;
  }

  /**
   * For each fetched record, creates a ModelElement from its _id, name and properties, registers
   * it in the index, and returns the elements in server order. A failed fetch gives an empty
   * array.
   */
  public static final ModelElement[] loadElements(String[] elementIds, ElementType elementType, ModelIndex modelIndex, String endpoint, Integer organizationId) {
    Collection<ModelElement> elementList = new ArrayList<ModelElement>();
    JsonObject[] loadedObjects = fetchModelsByIds(elementIds, elementType.bpmnName, endpoint, organizationId);
    if (loadedObjects != null) {
      for (JsonObject obj : loadedObjects) {
        String id = obj.get("_id").getAsString();
        String name = obj.get("name").getAsString();
        ModelElement element = new ModelElement(id, elementType);
        element.init(name, obj, obj.get("properties").getAsJsonObject());
        modelIndex.putElement(element);
        elementList.add(element);
      }
    }
    return elementList.toArray(new ModelElement[elementList.size()]);
  }

  public static final JsonObject[] fetchModelsByIds(String[] ids, String modelType, String endpoint, Integer organizationId) {
    // A null or empty id array returns at once with no request.
    if (ids == null || ids.length == 0) {
      return new JsonObject[0];
    }

    Collection<JsonObject> list = new ArrayList<JsonObject>();
    StringBuffer idsList = new StringBuffer();
    if (ids.length > 0) {
      for (String id : ids) {
        // quoted and escaped JSON string
        idsList.append(", ").append(new JsonPrimitive(String.valueOf(id)).toString());
      }
      idsList.delete(0, ", ".length());
      idsList.insert(0, "[");
      idsList.append("]");
    }

    // The endpoint is joined without a separator, so it must end with "/", e.g. ".../api/" gives
    // ".../api/graphql/v1".
    String url = endpoint + "graphql/v1";
    // A hand-written GraphQL JSON envelope; the escaped \n sequences become newlines in the query
    // text once the JSON is decoded.
    String query = "{\"operationName\":\"listModels\",\"variables\":{"
              + "\"modelType\":" + new JsonPrimitive(String.valueOf(modelType)).toString()
              + ",\"ids\":" + idsList.toString() + "},"
              + "\"query\":\"query listModels($modelType: String!, $ids: [String]) {\\n  "
              + "listModels(modelType: $modelType, ids: $ids) {\\n    _id\\n    modelType\\n    name\\n    properties\\n  }"
              + "\\n}\\n\"}";

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");
    // A missing organization id is passed to the token builder as -1.
    headers.put("Authorization", "Bearer " + JwtTokens.createUpdateToken(InstanceConfig.getCurrentOrganizationId(), (organizationId == null) ? -1 : organizationId.intValue(), false));

    try {
      String loadedContent = FormPoster.post(url, headers, query);
      JsonParser parser = new JsonParser();
      JsonObject result = parser.parse(loadedContent).getAsJsonObject();
      JsonObject data = result.getAsJsonObject("data");
      JsonArray array = data.getAsJsonArray("listModels");
      for (JsonElement item: array) {
        JsonObject obj = item.getAsJsonObject();
        list.add(obj);
      }
    } catch (IOException e) {
      Log2.error(e);
    }
    return list.toArray(new JsonObject[list.size()]);
  }

  /**
   * Matches records by name through an $in filter sent as the filter variable, e.g.
   * {"filter":{"name":{"$in":["a","b"]}}}, and the query text always asks for _ModelSchema
   * records.
   */
  public static final JsonObject[] queryModelsByIds(String[] ids, String modelType, int organizationId, String endpoint) {
    if (ids == null || ids.length == 0) {
      return new JsonObject[0];
    }

    Collection<JsonObject> list = new ArrayList<JsonObject>();
    JsonObject filter = new JsonObject();
    JsonObject queryExpression = new JsonObject();
    queryExpression.add("filter", filter);
    JsonObject queryName = new JsonObject();
    filter.add("name", queryName);
    JsonArray nameList = new JsonArray();
    queryName.add("$in", nameList);
    for (String name : ids) {
      nameList.add(name);
    }

    String query = "query listModels($filter: JSON) {"
        + "listModels(modelType: \"" + "_ModelSchema" + "\", filter: $filter) {"
        + "_id\n"
        + "modelType\n"
        + "name\n"
        + "properties\n"
        + "}}";
    // GraphQlClient.query receives the variables and organization id, and listModels is read
    // straight from the object it returns.
    JsonObject resultSet = GraphQlClient.query(endpoint, query, queryExpression, organizationId);
    JsonArray array = resultSet.get("listModels").getAsJsonArray();
    for (JsonElement item: array) {
      JsonObject obj = (JsonObject)item;
      list.add(obj);
    }

    return list.toArray(new JsonObject[list.size()]);
  }

}
