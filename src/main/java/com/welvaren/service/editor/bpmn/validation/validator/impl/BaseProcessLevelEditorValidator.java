/*
 * Shared helpers for process-level editor validators: multi-instance limits, issue reporting whose
 * severity depends on whether deployment validation is on, and splitting of composite activity
 * ids. getParentActivityIds breaks an id into its parts, and getFilledProcessScopeState then walks
 * a scope state through all of those parts but the last.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.common.ErrorCodes;
import com.welvaren.service.editor.bpmn.validation.validator.EditorValidatorSettings;
import com.welvaren.service.editor.bpmn.validation.validator.ProcessLevelEditorValidator;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.LinkedList;
import java.util.List;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.Process;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class BaseProcessLevelEditorValidator extends ProcessLevelEditorValidator {

    protected static final String ACTIVITY_ID_PREFIX = "sid-";
    protected static final String ACTIVITY_ID_SUFFIX = "node";
    protected static final String ACTIVITY_SUB_PROCESS_NAME = "sub";

    /**
     * Runs only when the "validator.editor.bpmn.limit.multiinstance.loop" setting is enabled and
     * the activity has loop characteristics. Cardinality, input data item and completion condition
     * are then checked separately, so one activity can get up to three issues.
     */
    protected void validateMultiInstance(Activity activity, EditorValidatorSettings settings, List<ValidationError> errors,
                                         Process process, BpmnModel bpmnModel) {
        if (settings.isValidatorEnabled("validator.editor.bpmn.limit.multiinstance.loop")) {
            if (activity.getLoopCharacteristics() != null) {

                // An empty cardinality is not checked. A value is accepted only if, after dropping
                // one leading "+", it is all digits and lies in 1 to 10: "+5" passes, "0" and "11"
                // fail the range, and "${n}" fails the digit test.
                if (StringUtils.isNotEmpty(activity.getLoopCharacteristics().getLoopCardinality())) {
                    if (NumberUtils.isDigits(StringUtils.removeStart(activity.getLoopCharacteristics().getLoopCardinality(), "+"))) {
                        Long loopCount = Long.valueOf(activity.getLoopCharacteristics().getLoopCardinality());
                        if (loopCount <= 0 || loopCount > 10) {
                            addDeploymentValidationIssue(ErrorCodes.ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_LOOP_CARDINALITY, errors, settings, process, activity, bpmnModel);
                        }

                    } else {
                        addDeploymentValidationIssue(ErrorCodes.ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_LOOP_CARDINALITY, errors, settings, process, activity, bpmnModel);
                    }
                }

                if (StringUtils.isNotEmpty(activity.getLoopCharacteristics().getInputDataItem())) {
                    addDeploymentValidationIssue(ErrorCodes.ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_COLLECTION, errors, settings, process, activity, bpmnModel);
                }

                if (StringUtils.isNotEmpty(activity.getLoopCharacteristics().getCompletionCondition())) {
                    addDeploymentValidationIssue(ErrorCodes.ACTIVITY_MULTIINSTANCE_NOT_ALLOWED_COMPLETION_CONDITION, errors, settings, process, activity, bpmnModel);
                }
            }
        }
    }

    /**
     * Reports an error when the settings ask for deployment validation and a warning otherwise, so
     * the same rule can block deployment yet only warn while editing.
     */
    protected void addDeploymentValidationIssue(ErrorCodes error, List<ValidationError> errors, EditorValidatorSettings settings,
            Process process, BaseElement baseElement, BpmnModel bpmnModel) {
        if (settings.isDeploymentValidation()) {
            addError(errors, error, process, baseElement);

        } else {
            addWarning(errors, error, process, baseElement);
        }
    }

    /**
     * Makes the same severity choice as the other overload, but takes a caller-supplied identifier
     * and message instead of an ErrorCodes value.
     */
    protected void addDeploymentValidationIssue(String message, String identifier, List<ValidationError> errors,
                                                EditorValidatorSettings settings, Process process, BaseElement baseElement, BpmnModel bpmnModel) {
        if (settings.isDeploymentValidation()) {
            addError(errors, identifier, process, baseElement, message);

        } else {
            addWarning(errors, identifier, process, baseElement, message);
        }
    }

    /**
     * Splits an id around the first "-sid-". A null id gives an empty list. An id without that
     * marker, or one that starts with it, comes back as a one-element list holding the id itself.
     */
    protected List<String> getParentActivityIds(String id) {
        List<String> parentActivityIds = new LinkedList<>();
        if (id != null) {

            int sidIndex = id.indexOf("-" + ACTIVITY_ID_PREFIX);
            if (sidIndex > 0) {
                // The part before the marker is kept only if it does not contain "sub". For
                // example, "task1-sid-7" yields ["task1", "sid-7"].
                String tokenId = id.substring(0, sidIndex);
                if (!tokenId.contains(ACTIVITY_SUB_PROCESS_NAME)) {
                    parentActivityIds.add(tokenId);
                }

                String nodeString = "";
                if (id.length() > sidIndex + 1) {
                    tokenId = id.substring(sidIndex + 1);
                    // A "-node" in the remainder splits it again. For example, "sub2-sid-9-node4"
                    // drops "sub2" and then yields ["sid-9", "node4"].
                    if (tokenId.contains("-" + ACTIVITY_ID_SUFFIX)) {
                        int nodeIndex = tokenId.indexOf("-" + ACTIVITY_ID_SUFFIX);
                        nodeString = tokenId.substring(nodeIndex + 1);
                        tokenId = tokenId.substring(0, nodeIndex);
                    }
                    if (StringUtils.isNotBlank(tokenId)) {
                        parentActivityIds.add(tokenId);
                    }
                    if (StringUtils.isNotEmpty(nodeString)) {
                        parentActivityIds.add(nodeString);
                    }
                }

            } else {
                parentActivityIds.add(id);
            }
        }
        return parentActivityIds;
    }

    /**
     * Applies newStateFromCollapsedSubProcessActivity for each id except the last, in list order:
     * for ["a", "b", "c"] it steps through "a" and then "b". With zero or one id, the given state
     * is returned unchanged.
     */
    protected ProcessScopeState getFilledProcessScopeState(List<String> activityIds, ProcessScopeState processScopeState) {
        ProcessScopeState resultScopeState = processScopeState;
        if (activityIds.size() > 0) {
            for (int i = 0; i < activityIds.size() - 1; i++) {
                resultScopeState = resultScopeState.newStateFromCollapsedSubProcessActivity(activityIds.get(i));
            }
        }
        return resultScopeState;
    }
}
