/*
 * For the latest deployed version of a process, maps each task outside the given set to the first
 * task downstream that is inside the set. It loads the definition and BPMN model through the
 * engine's repository service, then steps forward with BpmnModelHelper.findNextElement. Returns
 * null when the key is null or no definition exists.
 */
package app.workflow.blueprint;

import com.vp.vpserver.server.workflow.graphql.BpmnModelHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Task;

public class NextTaskMapper {

    /**
     * excludeTasks must be non-null once a definition is found. Example: flow A→B→C with set {C}
     * gives {A=C, B=C}; C itself gets no key.
     */
    public Map<String, String> nextTaskMap(String processKey, Set<String> excludeTasks) {
        if (processKey == null) {
            return null;
        }
        ProcessDefinition definition = ProcessEngineHelper.getProcessEngine()
                .getRepositoryService()
                .createProcessDefinitionQuery()
                .processDefinitionKey(processKey)
                .latestVersion()
                .singleResult();
        if (definition == null) {
            return null;
        }
        BpmnModelInstance bpmnModelInstance = ProcessEngineHelper.getProcessEngine()
                .getRepositoryService()
                .getBpmnModelInstance(definition.getId());
        Map<String, String> nextTaskMap = new HashMap<>();
        Collection<Task> allTasks = bpmnModelInstance.getModelElementsByType(Task.class);
        List<Task> tasks = new ArrayList<>();
        for (Task task : allTasks) {
            if (!excludeTasks.contains(task.getId())) {
                tasks.add(task);
            }
        }
        if (tasks.size() > 0) {
            for (Task task : tasks) {
                // follow the flow until a task contained in the set is reached
                Task nextTask = BpmnModelHelper.findNextElement(task, Task.class, null);
                Set<String> visited = new HashSet<>();
                while (nextTask != null && !excludeTasks.contains(nextTask.getId())) {
                    // A repeated id means the walk loops without reaching a set member, so the
                    // task maps to null rather than walking forever.
                    if (!visited.add(nextTask.getId())) {
                        nextTask = null;
                        break;
                    }
                    nextTask = BpmnModelHelper.findNextElement(nextTask, Task.class, null);
                }
                // Walks that end or loop store a null value, so containsKey, not get, separates
                // such tasks from set members, which have no key.
                nextTaskMap.put(task.getId(), nextTask == null ? null : nextTask.getId());
            }
        }
        return nextTaskMap;
    }
}
