/*
 * Checks that each flow node in a process, including nested ones, has the sequence flows its kind
 * calls for, and reports each breach through addError. executeValidation hands every element to
 * validateFlowsForNodes. That method sends start and end events to inline checks, boundary events
 * to validateBoundaryEvent, and all other nodes except event subprocesses to validateFlowElement.
 * Compensation handlers and compensation boundary events are judged by associations instead of
 * sequence flows. The loopThrough methods search the artifacts of the process and of each nested
 * subprocess, and the hasAssociation methods match either end of an association and resolve the
 * other end against the whole process.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ProcessLevelEditorValidator;

import java.util.Collection;
import java.util.List;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.Artifact;
import org.activiti.bpmn.model.Association;
import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CompensateEventDefinition;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.Event;
import org.activiti.bpmn.model.EventDefinition;
import org.activiti.bpmn.model.EventSubProcess;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator for the outgoing and incoming flows of flow nodes
 */
public class OutgoingAndIncomingFlowValidator extends ProcessLevelEditorValidator {

  /**
   * The true flag asks for elements inside subprocesses as well, so nested nodes are checked
   * against the same process.
   */
  protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
    validateFlowsForNodes(process, process.findFlowElementsOfType(FlowElement.class, true), errors);
  }

  public void validateFlowsForNodes(org.activiti.bpmn.model.Process process, Collection<FlowElement> flowElementList, List<ValidationError> errors) {
    // An empty or null collection yields no errors, and elements that are not flow nodes, such as
    // sequence flows, are skipped.
    if (CollectionUtils.isNotEmpty(flowElementList)) {
      for (FlowElement flowElement : flowElementList) {
        if (flowElement instanceof FlowNode) {
          FlowNode flowNode =  (FlowNode) flowElement;

          // A start event must lead somewhere and may not be entered, and both errors can be
          // reported for the same node.
          if (flowNode instanceof StartEvent) {
            if (CollectionUtils.isEmpty(flowNode.getOutgoingFlows())) {
              addError(errors, ErrorCodes.FLOW_NODE_NO_OUTGOING_FLOWS, process, flowNode);
            }

            if (CollectionUtils.isNotEmpty(flowNode.getIncomingFlows())) {
              addError(errors, ErrorCodes.START_EVENT_INCOMING_FLOW, process, flowNode);
            }

          } else if (flowNode instanceof EndEvent) {
            // End events mirror start events: they need at least one incoming flow and may have no
            // outgoing flow.
            if (CollectionUtils.isEmpty(flowNode.getIncomingFlows())) {
              addError(errors, ErrorCodes.FLOW_NODE_NO_INCOMING_FLOWS, process, flowNode);
            }

            if (CollectionUtils.isNotEmpty(flowNode.getOutgoingFlows())) {
              addError(errors, ErrorCodes.END_EVENT_OUTGOING_FLOW, process, flowNode);
            }

          } else if (flowNode instanceof BoundaryEvent) {
            validateBoundaryEvent((BoundaryEvent) flowElement, process, errors);

          } else if (!(flowNode instanceof EventSubProcess)) {
            // Event subprocesses get no flow check at all; every other node, including gateways,
            // intermediate events, tasks and ordinary subprocesses, falls through to
            // validateFlowElement.
            validateFlowElement(flowNode, process, errors);
          }
        }
      }
    }
  }

  /**
   * A node marked for compensation must have no sequence flows and must be tied to a compensation
   * event by an association, while any other node needs at least one flow each way. For example,
   * an ordinary task with one incoming flow and no outgoing flow gets only
   * FLOW_NODE_NO_OUTGOING_FLOWS. A compensation handler with one incoming flow and no association
   * gets FLOW_ELEMENT_NO_ASSOCIATION and FLOW_NODE_NOT_ALLOWED_INCOMING_FLOWS.
   */
  protected void validateFlowElement(FlowNode flowNode, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
    boolean hasOutgoingFlows = false;
    boolean hasIncomingFlows = false;
    boolean hasCompensationAssociation = false;
    boolean isForCompensation = false;

    // Only activities can carry the compensation flag, so gateways and events always follow the
    // ordinary rule.
    if (flowNode instanceof Activity) {
      isForCompensation = ((Activity) flowNode).isForCompensation();
    }

    if (CollectionUtils.isNotEmpty(flowNode.getOutgoingFlows())) {
      hasOutgoingFlows = true;
    }

    if (CollectionUtils.isNotEmpty(flowNode.getIncomingFlows())) {
      hasIncomingFlows = true;
    }

    if (isForCompensation) {
      // The process is both the starting container and the lookup scope, so top-level associations
      // are searched first and then each subprocess.
      hasCompensationAssociation = loopThroughAssociationsWithCompensationEvent(flowNode.getId(), process, process);

      if (hasCompensationAssociation == false) {
        addError(errors, ErrorCodes.FLOW_ELEMENT_NO_ASSOCIATION, process, flowNode);
      }

      if (hasOutgoingFlows) {
        addError(errors, ErrorCodes.FLOW_NODE_NOT_ALLOWED_OUTGOING_FLOWS, process, flowNode);
      }
      if (hasIncomingFlows) {
        addError(errors, ErrorCodes.FLOW_NODE_NOT_ALLOWED_INCOMING_FLOWS, process, flowNode);
      }

    } else {
      if (!hasOutgoingFlows) {
        addError(errors, ErrorCodes.FLOW_NODE_NO_OUTGOING_FLOWS, process, flowNode);
      }

      if (!hasIncomingFlows) {
        addError(errors, ErrorCodes.FLOW_NODE_NO_INCOMING_FLOWS, process, flowNode);
      }
    }
  }

  /**
   * Incoming flows are always an error here. If the first event definition is a compensation one,
   * the event may have no outgoing flows and needs an association to an activity marked for
   * compensation. Otherwise it needs at least one outgoing flow.
   */
  protected void validateBoundaryEvent(BoundaryEvent boundaryEvent, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
    boolean hasOutgoingFlows = false;
    boolean hasAssociationRelation = false;

    if (CollectionUtils.isNotEmpty(boundaryEvent.getIncomingFlows())) {
      addError(errors, ErrorCodes.BOUNDARY_EVENT_INCOMING_FLOW, process, boundaryEvent);
    }

    if (CollectionUtils.isNotEmpty(boundaryEvent.getOutgoingFlows())) {
      hasOutgoingFlows = true;
    }

    // Only the first definition is examined, so a compensation definition in any later position
    // leaves the event under the ordinary outgoing-flow rule.
    if (boundaryEvent.getEventDefinitions().size() > 0) {
      EventDefinition eventDefinition = boundaryEvent.getEventDefinitions().get(0);
      if (eventDefinition instanceof CompensateEventDefinition) {

        // Outgoing flows and a missing association are never both reported, because the
        // association is looked up only when there are no outgoing flows.
        if (hasOutgoingFlows) {
          addError(errors, ErrorCodes.BOUNDARY_EVENT_NOT_ALLOWED_OUTGOING_FLOWS, process, boundaryEvent);

        } else {
          hasAssociationRelation = loopThroughAssociationsWithCompensatingActivity(boundaryEvent.getId(), process, process);
          if (hasAssociationRelation == false) {
            addError(errors, ErrorCodes.BOUNDARY_EVENT_NO_ASSOCIATION, process, boundaryEvent);
          }
        }

        // Returning here keeps a compensation boundary event from also getting the
        // missing-outgoing-flow error below.
        return;
      }
    }

    if (hasOutgoingFlows == false) {
      addError(errors, ErrorCodes.FLOW_NODE_NO_OUTGOING_FLOWS, process, boundaryEvent);
    }
  }

  /**
   * Checks the container's own artifacts first, then recurses into each direct subprocess child
   * and stops at the first match. It returns false when no container at any depth holds a matching
   * association. The process argument stays fixed, so association ends are always resolved against
   * the whole process.
   */
  protected boolean loopThroughAssociationsWithCompensationEvent(String elementRef, FlowElementsContainer container, org.activiti.bpmn.model.Process process) {
    boolean hasCompensationAssociation = hasAssociationWithCompensationEvent(elementRef, container, process);
    if (hasCompensationAssociation == false) {

      for (FlowElement flowElement : container.getFlowElements()) {
        if (flowElement instanceof SubProcess) {
          SubProcess subProcess = (SubProcess) flowElement;
          hasCompensationAssociation = loopThroughAssociationsWithCompensationEvent(elementRef, subProcess, process);
          if (hasCompensationAssociation) {
            break;
          }
        }
      }
    }

    return hasCompensationAssociation;
  }

  /**
   * Runs the same depth-first search as loopThroughAssociationsWithCompensationEvent, but looks
   * for an association to an activity marked for compensation.
   */
  protected boolean loopThroughAssociationsWithCompensatingActivity(String elementRef, FlowElementsContainer container, org.activiti.bpmn.model.Process process) {
    boolean hasAssociationRelation = hasAssociationWithCompensatingActivity(elementRef, container, process);
    if (hasAssociationRelation == false) {

      for (FlowElement flowElement : container.getFlowElements()) {
        if (flowElement instanceof SubProcess) {
          SubProcess subProcess = (SubProcess) flowElement;
          hasAssociationRelation = loopThroughAssociationsWithCompensatingActivity(elementRef, subProcess, process);
          if (hasAssociationRelation) {
            break;
          }
        }
      }
    }

    return hasAssociationRelation;
  }

  /**
   * An association counts in either direction: if elementRef is its target, the source must be a
   * compensation event, and if elementRef is its source, the target must be. Ids are compared
   * ignoring case, and artifacts that are not associations are skipped.
   */
  protected boolean hasAssociationWithCompensationEvent(String elementRef, FlowElementsContainer container, org.activiti.bpmn.model.Process process) {
    boolean hasCompensationAssociation = false;

    Collection<Artifact> artifacts = container.getArtifacts();
    for (Artifact artifact : artifacts) {
      if (artifact instanceof Association) {
        String targetRef = ((Association) artifact).getTargetRef();
        String sourceRef = ((Association) artifact).getSourceRef();

        if (StringUtils.isNotEmpty(targetRef) && targetRef.equalsIgnoreCase(elementRef)) {
          if (elementIsCompensationEvent(sourceRef, process)) {
            hasCompensationAssociation = true;
            break;
          }
        }
        if (StringUtils.isNotEmpty(sourceRef) && sourceRef.equalsIgnoreCase(elementRef)) {
          if (elementIsCompensationEvent(targetRef, process)) {
            hasCompensationAssociation = true;
            break;
          }
        }
      }
    }

    return hasCompensationAssociation;
  }

  /**
   * Mirrors hasAssociationWithCompensationEvent with the roles swapped: the other end must be an
   * activity whose isForCompensation flag is set.
   */
  protected boolean hasAssociationWithCompensatingActivity(String elementRef, FlowElementsContainer container, org.activiti.bpmn.model.Process process) {
    boolean hasAssociationRelation = false;
    Collection<Artifact> artifacts = container.getArtifacts();
    for (Artifact artifact : artifacts) {
      if (artifact instanceof Association) {

        String sourceRef = ((Association) artifact).getSourceRef();
        String targetRef = ((Association) artifact).getTargetRef();

        if (StringUtils.isNotEmpty(sourceRef) && sourceRef.equalsIgnoreCase(elementRef)) {
          if (elementIsForCompensationActivity(targetRef, process)) {
            hasAssociationRelation = true;
            break;
          }
        }
        if (StringUtils.isNotEmpty(targetRef) && targetRef.equalsIgnoreCase(elementRef)) {
          if (elementIsForCompensationActivity(sourceRef, process)) {
            hasAssociationRelation = true;
            break;
          }
        }
      }
    }

    return hasAssociationRelation;
  }

  /**
   * Returns true only when the id resolves to an event whose first event definition is a
   * compensation definition. An unknown id, a non-event or an event without definitions gives
   * false.
   */
  protected boolean elementIsCompensationEvent(String elementRef, org.activiti.bpmn.model.Process process) {
    FlowElement flowElement = process.getFlowElement(elementRef, true);
    if (flowElement != null && flowElement instanceof Event) {
      Event event = (Event) flowElement;
      if (event.getEventDefinitions().size() > 0) {
        EventDefinition eventDefinition = event.getEventDefinitions().get(0);
        if (eventDefinition instanceof CompensateEventDefinition) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true only when the id resolves to an activity with isForCompensation set; unknown ids
   * and non-activities give false.
   */
  protected boolean elementIsForCompensationActivity(String elementRef, org.activiti.bpmn.model.Process process) {
    FlowElement flowElement = process.getFlowElement(elementRef, true);
    if (flowElement != null && flowElement instanceof Activity) {
      Activity activity = (Activity) flowElement;
      if (activity.isForCompensation()) {
        return true;
      }
    }
    return false;
  }
}
