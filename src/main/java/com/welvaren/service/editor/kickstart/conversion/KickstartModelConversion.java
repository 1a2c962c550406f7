/*
 * Builds a BpmnModel holding one process from the definition, step by step. It keeps mutable
 * cursor state shared with the step converters: the id of the last activity placed, a stack of
 * open sub-process scopes and a counter for generated ids. convert is meant to run once, after any
 * id maps are set. It adds the start event, hands each step to a converter from the factory, and
 * closes with an end event. Converters add elements through getFlowElementsContainer and read and
 * move lastActivityId, which is how each converted step is chained to what came before it.
 */
package com.welvaren.service.editor.kickstart.conversion;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelRepresentation;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.apache.commons.collections.CollectionUtils;

/**
 * One conversion of a step-based model into a BPMN process. The steps run in list order: each
 * converted step is joined to the last activity before it. A choice step becomes an exclusive
 * gateway whose branches meet again in a joining gateway; branches that end the process do not.
 */
public class KickstartModelConversion {

    protected KickstartModelConversionFactory conversionFactory;
    protected KickstartModelDefinition definition;
    protected StencilInfoDefinition stencilSet;
    protected String name;
    protected String description;

    /**
     * Maps a model form id to the form id the start event should use; ids missing from the map are
     * used as they are. Replace it through the setter before convert for the mapping to take
     * effect.
     */
    protected Map<Long, Long> runtimeFormMap = new HashMap<Long, Long>();
    protected Map<Long, KickstartModelRepresentation> subProcessMap = new HashMap<Long, KickstartModelRepresentation>();
    protected Map<Long, DecisionTableDefinitionRepresentation> decisionTablesMap = new HashMap<Long, DecisionTableDefinitionRepresentation>();

    protected BpmnModel bpmnModel;
    protected Process process;
    /**
     * Stack of open sub-processes; the innermost one is on top and receives new elements.
     */
    protected Deque<SubProcess> subProcessScopes = new ArrayDeque<SubProcess>();
    /**
     * Id of the element the next step is joined from. It is null when every path so far has ended,
     * and then the next element added here or by the base converter gets no incoming flow.
     */
    protected String lastActivityId;
    /**
     * When false, the base converter's addFlowElement places elements without moving
     * lastActivityId, so several elements hang off the same predecessor.
     */
    protected boolean updateLastActivityEnabled = true;
    /**
     * Per-conversion counter behind getUniqueNumberedId. It starts at zero, so the first generated
     * id ends in 1.
     */
    protected int idCounter;

    public KickstartModelConversion(KickstartModelConversionFactory conversionFactory, KickstartModelDefinition definition,
            StencilInfoDefinition stencilSet, String name, String description) {
        this.conversionFactory = conversionFactory;
        this.definition = definition;
        this.stencilSet = stencilSet;
        this.name = name;
        this.description = description;
    }

    public void convert() {
        bpmnModel = new BpmnModel();
        bpmnModel.setTargetNamespace("http://www.activiti.org/processdef");
        process = new Process();
        process.setId(getProcessId());
        process.setName(name);
        process.setDocumentation(description);
        bpmnModel.addProcess(process);

        StartEvent startEvent = new StartEvent();
        startEvent.setId("start");
        // Example: start form id 7 with runtimeFormMap {7 -> 42} gives form key "42", and with an
        // empty map gives "7". A start form without an id leaves the key unset.
        if (definition.getStartForm() != null && definition.getStartForm().getId() != null) {
            Long formId = definition.getStartForm().getId();
            startEvent.setFormKey(String.valueOf(runtimeFormMap.containsKey(formId) ? runtimeFormMap.get(formId) : formId));
        }
        process.addFlowElement(startEvent);
        // The first converted step is joined from the start event.
        lastActivityId = startEvent.getId();

        convertSteps(definition.getSteps());

        // No end event is added when the last step already placed one, or when every branch of a
        // closing choice ended the process and lastActivityId is null.
        if (lastActivityId != null && !(process.getFlowElement(lastActivityId) instanceof EndEvent)) {
            EndEvent endEvent = new EndEvent();
            endEvent.setId("end");
            process.addFlowElement(endEvent);
            StepConverterUtil.createSequenceFlow(this, lastActivityId, endEvent.getId(), null);
            lastActivityId = endEvent.getId();
        }
    }

    /**
     * The process key: the model name without the characters an XML id may not hold.
     */
    protected String getProcessId() {
        // Example: "Leave Request 2" becomes "LeaveRequest2", "2nd review" becomes
        // "process2ndreview", and a null or all-symbol name becomes "process".
        String id = name != null ? name.replaceAll("[^A-Za-z0-9_\\-.]", "") : "";
        if (id.isEmpty() || !(Character.isLetter(id.charAt(0)) || id.charAt(0) == '_')) {
            id = "process" + id;
        }
        return id;
    }

    public void convertSteps(List<StepDefinition> steps) {
        convertSteps(steps, null);
    }

    /**
     * The condition goes on the flow into the first step only.
     */
    protected void convertSteps(List<StepDefinition> steps, FlowCondition firstStepCondition) {
        // A null list converts nothing and leaves lastActivityId as it was.
        if (steps == null) {
            return;
        }
        FlowCondition condition = firstStepCondition;
        for (StepDefinition step : steps) {
            if (step instanceof ChoiceStepDefinition) {
                convertChoice((ChoiceStepDefinition) step, condition);
            } else {
                // For a step class with no registered converter, the factory throws
                // IllegalArgumentException, which stops the whole conversion.
                conversionFactory.getStepConverterFor(step).convertStepDefinition(step, this, condition);
            }
            // Cleared even when the first step is a choice; in that case the condition went on the
            // flow into the choice's gateway.
            condition = null;
        }
    }

    /**
     * Places the splitting gateway, converts each branch from it and, unless no branch continues,
     * adds a joining gateway that becomes the last activity. Example: take branch A with steps s1
     * and s2, branch B empty and default, and branch C ending in an end event. They give gateway
     * to s1 with A's condition, s2 to join, and gateway to join with B's condition as the default
     * flow. C is left unjoined, and lastActivityId ends as the join id.
     */
    protected void convertChoice(ChoiceStepDefinition choiceStep, FlowCondition condition) {
        ExclusiveGateway gateway = new ExclusiveGateway();
        gateway.setId(choiceStep.getId());
        gateway.setName(choiceStep.getName());
        gateway.setDocumentation(choiceStep.getDescription());
        getFlowElementsContainer().addFlowElement(gateway);
        // After a choice whose branches all ended there is no predecessor, so this gateway is
        // placed without an incoming flow.
        if (lastActivityId != null) {
            StepConverterUtil.createSequenceFlow(this, lastActivityId, gateway.getId(), condition);
        }

        List<String> branchEnds = new ArrayList<String>();
        List<ChoiceContainer> emptyChoices = new ArrayList<ChoiceContainer>();
        if (choiceStep.getChoices() != null) {
            for (ChoiceContainer choice : choiceStep.getChoices()) {
                // Reset before each branch so every branch starts from the splitting gateway
                // rather than from the previous branch's end.
                lastActivityId = gateway.getId();
                // A branch with no steps becomes a direct flow from the split to the join, built
                // once the join exists.
                if (CollectionUtils.isEmpty(choice.getSteps())) {
                    emptyChoices.add(choice);
                    continue;
                }
                convertSteps(choice.getSteps(), choice.getCondition());
                // The default is set on the flow whose source is this gateway and whose target is
                // the branch's first step id, found by scanning the whole current container. If
                // the first step is itself a choice, that flow goes to its gateway, which carries
                // the choice step's id.
                if (choice.isDefault) {
                    String firstStepId = choice.getSteps().get(0).getId();
                    for (FlowElement element : getFlowElementsContainer().getFlowElements()) {
                        if (element instanceof SequenceFlow && gateway.getId().equals(((SequenceFlow) element).getSourceRef())
                                && firstStepId.equals(((SequenceFlow) element).getTargetRef())) {
                            gateway.setDefaultFlow(element.getId());
                        }
                    }
                }
                // A branch that ended in an end event, or whose nested choice ended every path, is
                // not joined.
                if (lastActivityId != null && !(getFlowElementsContainer().getFlowElement(lastActivityId) instanceof EndEvent)) {
                    branchEnds.add(lastActivityId);
                }
            }
        }

        if (branchEnds.isEmpty() && emptyChoices.isEmpty()) {
            // every branch ends the process
            lastActivityId = null;
            return;
        }
        ExclusiveGateway joinGateway = new ExclusiveGateway();
        // Numbered from the per-conversion counter, for example exclusiveGateway1 for the first
        // join.
        joinGateway.setId(getUniqueNumberedId("exclusiveGateway"));
        getFlowElementsContainer().addFlowElement(joinGateway);
        for (String branchEnd : branchEnds) {
            StepConverterUtil.createSequenceFlow(this, branchEnd, joinGateway.getId(), null);
        }
        for (ChoiceContainer choice : emptyChoices) {
            // Each empty branch keeps its own condition on its direct split-to-join flow.
            SequenceFlow flow = StepConverterUtil.createSequenceFlow(this, gateway.getId(), joinGateway.getId(), choice.getCondition());
            if (choice.isDefault) {
                gateway.setDefaultFlow(flow.getId());
            }
        }
        lastActivityId = joinGateway.getId();
    }

    /**
     * The innermost open sub-process, or the process itself.
     */
    public FlowElementsContainer getFlowElementsContainer() {
        // New elements go here, so a converter that opens a sub-process must push it before adding
        // its children and pop it afterwards.
        return subProcessScopes.isEmpty() ? process : subProcessScopes.peek();
    }

    public void addSubProcessScope(SubProcess subProcess) {
        subProcessScopes.push(subProcess);
    }

    public void removeSubProcessFromScope() {
        // ArrayDeque.pop throws NoSuchElementException when no scope is open, so each call must
        // pair with an earlier addSubProcessScope.
        subProcessScopes.pop();
    }

    public String getUniqueNumberedId(String prefix) {
        // Ids are unique only among those made by this conversion; they are not checked against
        // step ids.
        return prefix + (++idCounter);
    }

    public BpmnModel getBpmnModel() {
        return bpmnModel;
    }

    public Process getProcess() {
        return process;
    }

    public KickstartModelConversionFactory getConversionFactory() {
        return conversionFactory;
    }

    public StencilInfoDefinition getStencilSet() {
        return stencilSet;
    }

    public String getLastActivityId() {
        return lastActivityId;
    }

    public void setLastActivityId(String lastActivityId) {
        this.lastActivityId = lastActivityId;
    }

    public boolean isUpdateLastActivityEnabled() {
        return updateLastActivityEnabled;
    }

    public void setUpdateLastActivityEnabled(boolean updateLastActivityEnabled) {
        this.updateLastActivityEnabled = updateLastActivityEnabled;
    }

    public Map<Long, Long> getRuntimeFormMap() {
        return runtimeFormMap;
    }

    public void setRuntimeFormMap(Map<Long, Long> runtimeFormMap) {
        this.runtimeFormMap = runtimeFormMap;
    }

    public Map<Long, KickstartModelRepresentation> getSubProcessMap() {
        return subProcessMap;
    }

    public void setSubProcessMap(Map<Long, KickstartModelRepresentation> subProcessMap) {
        this.subProcessMap = subProcessMap;
    }

    public Map<Long, DecisionTableDefinitionRepresentation> getDecisionTablesMap() {
        return decisionTablesMap;
    }

    public void setDecisionTablesMap(Map<Long, DecisionTableDefinitionRepresentation> decisionTablesMap) {
        this.decisionTablesMap = decisionTablesMap;
    }
}
