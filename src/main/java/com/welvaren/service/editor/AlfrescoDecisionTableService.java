/*
 * Turns a stored decision-table model into a representation that carries the model's own data plus
 * a definition parsed from its editor JSON. Callers choose between a tenant-checked entry point
 * and an unchecked one.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableRepresentation;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotPermittedException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Decision table models: the decision table editor's JSON of a model read into its definition.
 */
@Service
public class AlfrescoDecisionTableService {

    @Autowired
    protected ObjectMapper objectMapper;

    /** As createDecisionTableRepresentation, for a model of the current user's tenant only. */
    public DecisionTableRepresentation getDecisionTableRepresentation(Model decisionTableModel) {
        // Models of another tenant are refused before any parsing happens.
        if (!SecurityUtils.currentUserTenantIdEquals(decisionTableModel.getTenantId())) {
            throw new NotPermittedException("You are not permitted to access this decision table");
        }
        return createDecisionTableRepresentation(decisionTableModel);
    }

    /**
     * Does no tenant check of its own; getDecisionTableRepresentation puts that check in front of
     * it.
     */
    public DecisionTableRepresentation createDecisionTableRepresentation(Model decisionTableModel) {
        DecisionTableRepresentation decisionTable = new DecisionTableRepresentation(decisionTableModel);
        try {
            // The reader turns off FAIL_ON_UNKNOWN_PROPERTIES for this call only, so keys in the
            // editor JSON that the definition class lacks are skipped rather than failing the
            // read.
            decisionTable.setDecisionTableDefinition(objectMapper.readerFor(DecisionTableDefinitionRepresentation.class)
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(decisionTableModel.getModelEditorJson()));
        } catch (Exception e) {
            // Any exception from the read, such as malformed JSON, ends up here as an error that
            // names only the model id.
            throw new InternalServerErrorException("Could not read the definition of decision table " + decisionTableModel.getId());
        }
        return decisionTable;
    }
}
