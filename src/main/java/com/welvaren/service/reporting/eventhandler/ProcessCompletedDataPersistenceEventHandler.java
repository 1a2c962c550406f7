/*
 * Deletes chosen historic variables of a process instance once it has ended, as directed by
 * extension elements on the first process of its BPMN model. The variables come from the entity
 * itself, or from a query by process instance id when the entity carries none. A
 * deleteallvariables value of true, in any letter case, removes every variable except initiator.
 * Otherwise, the code removes the names marked persist="false" under executionvariables and every
 * name listed under nonpersistenceformfields. Only the current engine's
 * HistoricProcessInstanceEntity is handled.
 */
package com.welvaren.service.reporting.eventhandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.impl.persistence.entity.HistoricProcessInstanceEntity;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.apache.commons.collections.CollectionUtils;

public class ProcessCompletedDataPersistenceEventHandler extends AbstractActivitiEventHandler
{
  @Override
  public void handleEvent(ActivitiEvent event, ProcessEngine processEngine)
  {
    HistoricProcessInstanceEntity processInstanceEntity;
    Object obj = getEntityFromEvent(event);
    if ((obj instanceof HistoricProcessInstanceEntity))
      processInstanceEntity = (HistoricProcessInstanceEntity)obj;
    else {
      // Any other object, including an org.activiti5 entity or null, leaves all variables in
      // place.
      return;
    }
    String processInstanceID = processInstanceEntity.getProcessInstanceId();

    List<HistoricVariableInstanceEntity> historicVariablelist = processInstanceEntity.getQueryVariables();

    // An empty list triggers the lookup by process instance id, so the stored variables are still
    // examined when the entity carries none.
    if (historicVariablelist.isEmpty()) {
      historicVariablelist = getProcessEngineConfiguration(processEngine).getHistoricVariableInstanceDataManager().findHistoricVariableInstancesByProcessInstanceId(processInstanceID);
    }

    // Only the first process in this model is read below; any other process in the model is
    // ignored.
    BpmnModel model = getBpmnModel(processInstanceEntity.getProcessDefinitionId(), processEngine);

    // Extension elements of the process decide which historic variables are removed on completion
    if (!model.getProcesses().get(0).getExtensionElements().isEmpty()) {
      boolean checkdeleteAllPersistentFlag = false;
      List<ExtensionElement> deleteAllVariablesElements;
      if ((deleteAllVariablesElements = model.getProcesses().get(0).getExtensionElements().get("deleteallvariables")) != null) {
        if (CollectionUtils.isNotEmpty(deleteAllVariablesElements)) {
          // Only the first deleteallvariables element and the first value of its attribute count.
          // "True" and "TRUE" also switch it on; any other value falls through to the selective
          // branch.
          checkdeleteAllPersistentFlag = deleteAllVariablesElements.get(0).getAttributes().get("deleteallvariables").get(0).getValue().equalsIgnoreCase("true");
        }

      }

      if (checkdeleteAllPersistentFlag)
      {
        // Everything except the initiator is removed
        historicVariablelist.forEach(v -> {
          // initiator is kept here. The selective branch below has no such exception, so naming
          // initiator there deletes it.
          if (!v.getName().equals("initiator")) {
                getProcessEngineConfiguration(processEngine).getHistoricVariableInstanceEntityManager().delete(v, true);
                }
        });
      }
      else {
        List<ExtensionElement> executionVariables = new ArrayList();
        if (CollectionUtils.isNotEmpty(model.getProcesses().get(0).getExtensionElements().get("executionvariables"))) {
          executionVariables = model.getProcesses().get(0).getExtensionElements().get("executionvariables");
        }

        Set executionVariablesNonPersistedSet = new HashSet();

        if (!executionVariables.isEmpty()) {
          // Matches "false" exactly, with letter case, unlike the deleteallvariables check. Each
          // element must carry both persist and variableName, because get(0) is applied to each
          // attribute list.
          executionVariablesNonPersistedSet = executionVariables.stream().filter(persistedEntity -> persistedEntity.getAttributes().get("persist").get(0).getValue().equals("false")).map(persistedEntity -> persistedEntity.getAttributes().get("variableName").get(0).getValue()).collect(Collectors.toSet());
        }

        List<ExtensionElement> nonPersistenceVariables = new ArrayList();
        if (CollectionUtils.isNotEmpty(model.getProcesses().get(0).getExtensionElements().get("nonpersistenceformfields"))) {
          nonPersistenceVariables = model.getProcesses().get(0).getExtensionElements().get("nonpersistenceformfields");
        }
        // Deletion happens only in this branch. Execution variables marked persist="false" are
        // removed whether or not any "nonpersistenceformfields" element exists.
        if (!nonPersistenceVariables.isEmpty() || !executionVariablesNonPersistedSet.isEmpty()) {
          // Example: executionvariables a (persist=false) and b (persist=true) plus
          // nonpersistenceformfields c give the set {a, c}. Of the variables a, b, c and
          // initiator, only a and c are deleted.
          Set formNonpersistedSet = nonPersistenceVariables.stream().map(persistedEntity -> persistedEntity.getAttributes().get("variableName").get(0).getValue()).collect(Collectors.toSet());
          formNonpersistedSet.addAll(executionVariablesNonPersistedSet);
          historicVariablelist.forEach(v -> {
            if (formNonpersistedSet.contains(v.getName())) {
                getProcessEngineConfiguration(processEngine).getHistoricVariableInstanceEntityManager().delete(v, true);
            }
          });
        }
      }
    }
  }
}
