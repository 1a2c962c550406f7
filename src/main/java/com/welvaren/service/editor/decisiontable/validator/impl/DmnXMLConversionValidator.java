/*
 * Checks that the editor's model survives conversion to DMN XML and that the resulting XML passes
 * the converter's model validation. The representation becomes a Jackson tree, then a
 * DmnDefinition, then XML bytes, which are then validated. At most one error is added per call:
 * XML_VALIDATION_ERROR when only the validation step throws, and XML_CONVERSION_ERROR when any
 * earlier step throws. The exception message becomes the problem reference and is appended to the
 * description. The process scope and config are not read.
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

import com.welvaren.dmn.converter.util.InputStreamProvider;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.dmn.xml.converter.DmnXMLConverter;
import com.welvaren.editor.dmn.converter.DmnJsonConverter;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableProblems;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class DmnXMLConversionValidator extends DecisionTableValidatorImpl {

    /**
     * The converters and the mapper belong to each instance and are reused across validate calls.
     */
    protected DmnJsonConverter dmnJsonConverter = new DmnJsonConverter(); 
    protected DmnXMLConverter dmnXMLConverter = new DmnXMLConverter();
    protected ObjectMapper objectMapper = new ObjectMapper();
    
    @Override
    public void validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation, ProcessScopeState processScopeState, DecisionTableValidationConfig config, List<DecisionTableValidationError> errors) {
        try {
            JsonNode modelNode = objectMapper.valueToTree(decisionTableDefinitionRepresentation);
            DmnDefinition dmnDefinition = dmnJsonConverter.convertToDmn(modelNode, -1L, -1, new Date()); // version / revision / last updated are irrelevant
            
            // Convert DmnDefinition to XML
            byte[] xmlBytes = dmnXMLConverter.convertToXML(dmnDefinition);
            
            // Each call returns a new stream over the same bytes, so the XML can be read from the
            // start more than once.
            InputStreamProvider dmnXmlStreamProvider = new InputStreamProvider() {
                
                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(xmlBytes);
                }
            };
            
            // This nested try keeps validation failures apart from conversion failures. Without
            // it, they would reach the outer catch and be reported as conversion errors.
            try {
                dmnXMLConverter.validateModel(dmnXmlStreamProvider);
                
            } catch (Exception e) {
                DecisionTableValidationError error = new DecisionTableValidationError();
                error.setProblem(DecisionTableProblems.XML_VALIDATION_ERROR);
                error.setProblemReference(e.getMessage());
                error.setDefaultDescription("The model contains values that was invalid according to the DML XML specification: " + e.getMessage());
                errors.add(error);
            }

        } catch (Exception e) {
            DecisionTableValidationError error = new DecisionTableValidationError();
            error.setProblem(DecisionTableProblems.XML_CONVERSION_ERROR);
            error.setProblemReference(e.getMessage());
            error.setDefaultDescription("An error occurred when converting the decision table json model to XML: " + e.getMessage());
            errors.add(error);
        }
    }
}
