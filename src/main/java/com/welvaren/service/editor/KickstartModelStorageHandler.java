/*
 * Parses step-model JSON and then, depending on two flags, walks the start form and the step tree
 * to refresh data from the models they point to. getDefinition parses the JSON and starts the
 * walk. resolveSteps recurses through nested steps, and resolveForm handles each form. Every
 * lookup goes through findModel, so a missing or null id leaves the JSON values as they were.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormRepresentation;
import com.welvaren.model.editor.kickstart.DecisionStepDefinition;
import com.welvaren.model.editor.kickstart.HumanStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.kickstart.StepDefinitionParent;
import com.welvaren.model.editor.kickstart.SubProcessStepDefinition;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.service.exception.ModelErrorException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the editor JSON of a step-based model into its definition. With useReference the forms,
 * sub-processes and decision tables the steps refer to get the current names of their models;
 * with includeFormDefinitions the forms also get their stored form definitions.
 */
@Component
public class KickstartModelStorageHandler {

    /**
     * A private mapper rather than the injected one: unknown properties are skipped, and enum
     * values match their constants regardless of letter case.
     */
    protected final ObjectMapper objectMapper = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .build();

    @Autowired
    protected ModelRepository modelRepository;

    public KickstartModelDefinition getDefinition(String modelJson, boolean useReference, boolean includeFormDefinitions) {
        KickstartModelDefinition definition;
        try {
            definition = objectMapper.readValue(modelJson, KickstartModelDefinition.class);
        } catch (IOException e) {
            throw new ModelErrorException("Could not read the step model definition: " + e.getMessage());
        }
        // With both flags false, no repository lookups happen and the parsed definition comes back
        // unchanged.
        if (useReference || includeFormDefinitions) {
            // The start form is handled before the steps, with the same flags.
            resolveForm(definition.getStartForm(), useReference, includeFormDefinitions);
            resolveSteps(definition.getSteps(), useReference, includeFormDefinitions);
        }
        return definition;
    }

    protected void resolveSteps(List<StepDefinition> steps, boolean useReference, boolean includeFormDefinitions) {
        if (steps == null) {
            return;
        }
        for (StepDefinition step : steps) {
            // The branches exclude one another, so each step takes at most one of them.
            // Sub-process and decision-table names are refreshed only with useReference, while
            // includeFormDefinitions on its own touches only forms.
            if (step instanceof HumanStepDefinition) {
                resolveForm(((HumanStepDefinition) step).getFormDefinition(), useReference, includeFormDefinitions);
            } else if (useReference && step instanceof SubProcessStepDefinition && ((SubProcessStepDefinition) step).getSubProcessDefinition() != null) {
                Model model = findModel(((SubProcessStepDefinition) step).getSubProcessDefinition().getId());
                // When the referenced model no longer exists, the name from the JSON stays.
                if (model != null) {
                    ((SubProcessStepDefinition) step).getSubProcessDefinition().setName(model.getName());
                }
            } else if (useReference && step instanceof DecisionStepDefinition && ((DecisionStepDefinition) step).getDecisionTableDefinition() != null) {
                Model model = findModel(((DecisionStepDefinition) step).getDecisionTableDefinition().getId());
                if (model != null) {
                    ((DecisionStepDefinition) step).getDecisionTableDefinition().setName(model.getName());
                }
            }
            // This check sits outside the if-else chain, so a container step gets its own branch
            // and is also descended into; the depth of the recursion follows the nesting in the
            // JSON.
            if (step instanceof StepDefinitionParent) {
                resolveSteps(((StepDefinitionParent) step).getChildSteps(), useReference, includeFormDefinitions);
            }
        }
    }

    protected void resolveForm(FormRepresentation form, boolean useReference, boolean includeFormDefinitions) {
        // A null form, a form without an id or an id with no stored model leaves the form
        // untouched.
        Model formModel = form != null ? findModel(form.getId()) : null;
        if (formModel == null) {
            return;
        }
        if (useReference) {
            form.setName(formModel.getName());
            form.setDescription(formModel.getDescription());
        }
        // A model without editor JSON keeps whatever form definition the step JSON already held.
        if (includeFormDefinitions && formModel.getModelEditorJson() != null) {
            try {
                form.setFormDefinition(objectMapper.readValue(formModel.getModelEditorJson(), FormDefinitionRepresentation.class));
            } catch (IOException e) {
                throw new ModelErrorException("Could not read the definition of form " + formModel.getId() + ": " + e.getMessage());
            }
        }
    }

    /**
     * A null id returns null without querying the repository.
     */
    protected Model findModel(Long modelId) {
        return modelId != null ? modelRepository.findById(modelId).orElse(null) : null;
    }
}
