/*
 * Parses every cell of every rule with MVELParser when expression validation is enabled. Header
 * columns are first indexed by column id to their type, input/output flag and label, and each
 * column's variable id is mapped to its variable type. Then each rule's cells are looked up by
 * column id and parsed. A parse failure adds one error for that cell, and the remaining cells are
 * still checked.
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableExpressionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;
import com.welvaren.service.editor.decisiontable.validator.DecisionTableValidatorImpl;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleExpressionValidator extends DecisionTableValidatorImpl {

	/**
	 * Reused for every cell, so its date format serves each date parse in turn.
	 */
	protected MVELParser mvelParser = new MVELParser();
	
	@Override
	public void validate(DecisionTableDefinitionRepresentation decisionTableDefinitionRepresentation, ProcessScopeState processScopeState, 
			DecisionTableValidationConfig config, List<DecisionTableValidationError> errors) {
		// checking only for MVEL expression syntax
		if(config.getValidateExpressions()) {
			// All four maps are rebuilt on each validate call from the current headers.
			Map<String, String> columnTypeMap = new HashMap<String, String>();
			Map<String, Boolean> isInputExpressionMap = new HashMap<String, Boolean>();
			Map<String, String> defaultDescriptionMap = new HashMap<String, String>();
			Map<String, String> inputOutputvariablesMap = new HashMap<String, String>(); // tracking variables name and type 
			
			// registering all input column types
			if(decisionTableDefinitionRepresentation.getInputExpressions() != null) {
				for(DecisionTableExpressionRepresentation inputExpression : decisionTableDefinitionRepresentation.getInputExpressions()) {
					columnTypeMap.put(inputExpression.getId(), inputExpression.getType());
					isInputExpressionMap.put(inputExpression.getId(), true);
					defaultDescriptionMap.put(inputExpression.getId(), inputExpression.getLabel());
					// Keyed by variable id, this map lets the parser accept cell text naming one
					// of the table's own column variables without a scope lookup.
					inputOutputvariablesMap.put(inputExpression.getVariableId(), inputExpression.getVariableType());
				}
			}
			
			// registering all output column types
			if(decisionTableDefinitionRepresentation.getOutputExpressions() != null) {
				for(DecisionTableExpressionRepresentation outputExpression : decisionTableDefinitionRepresentation.getOutputExpressions()) {
					// Outputs are registered after inputs, so an id used by both is treated as an
					// output column.
					columnTypeMap.put(outputExpression.getId(), outputExpression.getType());
					isInputExpressionMap.put(outputExpression.getId(), false);
					defaultDescriptionMap.put(outputExpression.getId(), outputExpression.getLabel());
					inputOutputvariablesMap.put(outputExpression.getVariableId(), outputExpression.getVariableType());
				}
			}
			
			// going through all rules to perform the checking for each expression
			if(decisionTableDefinitionRepresentation.getRules() != null) {
				int i = 0;
				for(Map<String, Object> rule : decisionTableDefinitionRepresentation.getRules()) {
					
					for(String key : rule.keySet()) {
						// this is either an input or output expression
						if(isInputExpressionMap.get(key) != null) {
							validateExpression(key, isInputExpressionMap.get(key), defaultDescriptionMap.get(key), i, columnTypeMap.get(key), (String) rule.get(key), 
									errors, processScopeState, inputOutputvariablesMap);
						} // otherwise this is from the rule id column, so not checking it
					}
					// Counts every rule from 0, skipped cells or not, so an error's index matches
					// the rule's place in the list.
					i++;
				}
			}
		}
	}
	
	/**
	 * Only rejections matter here; the parsed result is discarded.
	 */
	public void validateExpression(String columnName, boolean isInputExpression, String defaultDescription, int ruleItemIndex, String 
			type, String expression, List<DecisionTableValidationError> errors, ProcessScopeState processScopeState, Map<String, String> inputOutputvariables) {
		try {
			mvelParser.parseExpression(expression, isInputExpression, type, processScopeState, inputOutputvariables);
		} catch(MVELParserException pme) {
			// The parser key becomes, for example, "mvel.invalid-operator". The error also
			// receives the offending token, the column label, the rule index, the column id and
			// the parser's fallback text.
			addError(errors, "mvel." + pme.getError(), pme.getCode(), defaultDescription, ruleItemIndex, columnName, pme.getDefaultDescription(), false);
		}
	}
}
