/*
 * Checks every signal definition of the BPMN model for three things: a non-empty unique id, a
 * non-empty name that is unique among signals with other ids, and a scope that is either absent or
 * one of "global" and "processInstance". Each problem is attached to the process being validated.
 * The list copy lets duplicateId address signals by position, and both duplicate checks are
 * symmetric, so both members of a clashing pair are reported.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Signal;
import org.activiti.engine.impl.el.ExpressionManager;
import org.apache.commons.lang3.StringUtils;

/**
 * Validate signal definiton elements
 *
 */
public class SignalValidator extends BaseProcessLevelEditorValidator {

    @Override
    protected void executeValidation(BpmnModel bpmnModel, ExpressionManager expressionManager, EditorValidatorSettings settings, org.activiti.bpmn.model.Process process, List<ValidationError> errors) {
        Collection<Signal> signals = bpmnModel.getSignals();
        
        if (signals != null && !signals.isEmpty()) {
            List<Signal> signalList = new ArrayList<Signal>(signals);
            
            for (int i=0; i<signals.size(); i++) {
                
                Signal signal = signalList.get(i);
                
                // Missing and duplicate id exclude each other, so two signals without ids each get
                // only SIGNAL_MISSING_ID.
                if (StringUtils.isEmpty(signal.getId())) {
                    addError(errors, ErrorCodes.SIGNAL_MISSING_ID, process, signal);
                } else if (duplicateId(signalList, i)) {
                    addError(errors, ErrorCodes.SIGNAL_DUPLICATE_ID, process, signal);
                }
                
                if (StringUtils.isEmpty(signal.getName())) {
                    addError(errors, ErrorCodes.SIGNAL_MISSING_NAME, process, signal);
                }
                
                if (!StringUtils.isEmpty(signal.getName())) {
                    if (duplicateName(signals, signal.getId(), signal.getName())) {
                        addError(errors, ErrorCodes.SIGNAL_DUPLICATE_NAME, process, signal);
                    }
                }
                
                // A null scope passes, and any other value must equal one of the two strings
                // exactly, so "Global" fails.
                if (signal.getScope() != null && 
                        !signal.getScope().equals("global") && 
                        !signal.getScope().equals("processInstance")) {
                    addError(errors, ErrorCodes.SIGNAL_INVALID_SCOPE, process, signal);
                }
            }
        }
    }
    
    /**
     * With ids [a, b, a], index 0 and index 2 each find the other, so both are reported; the
     * signal's own position is skipped by index.
     */
    protected boolean duplicateId(List<Signal> signals, int index) {
        String id = signals.get(index).getId();
        for(int i=0; i<signals.size(); i++) {
            if (i != index && id.equals(signals.get(i).getId())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The ids must differ, so {a,"Go"} and {b,"Go"} clash, while two {a,"Go"} signals are left to
     * duplicateId; a null id on either side never counts as a clash.
     */
    protected boolean duplicateName(Collection<Signal> signals, String id, String name) {
        for (Signal signal : signals) {
            if (id != null && signal.getId() != null && name.equals(signal.getName()) && !id.equals(signal.getId())) {
                return true;
            }
        }
        
        return false;
    }

}
