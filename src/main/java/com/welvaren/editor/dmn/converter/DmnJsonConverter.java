/*
 * Builds a DmnDefinition with exactly one decision and decision table from the editor JSON, and
 * turns the first decision that has a table back into the same JSON shape. convertToDmn first
 * creates the input and output clauses from the column lists. It then creates, for each rule node,
 * one entry per column in column order, reading each cell by column id. convertToJson walks the
 * clauses and rules and writes the cells back keyed by clause id. The helpers text, cell and list
 * turn missing or null JSON into null, an empty string and an empty list, so missing fields give
 * null or empty parts instead of failing.
 */
package com.welvaren.editor.dmn.converter;

import com.welvaren.dmn.model.Decision;
import com.welvaren.dmn.model.DecisionRule;
import com.welvaren.dmn.model.DecisionTable;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.dmn.model.InputClause;
import com.welvaren.dmn.model.LiteralExpression;
import com.welvaren.dmn.model.OutputClause;
import com.welvaren.dmn.model.RuleInputClauseContainer;
import com.welvaren.dmn.model.RuleOutputClauseContainer;
import com.welvaren.dmn.model.UnaryTests;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Converts the decision table editor's JSON (key, name, hitIndicator, inputExpressions and
 * outputExpressions with id, label, variableId and type, and rules mapping a column id to its cell
 * text) to a DMN definition and back. An input column's variable is the text of its input
 * expression, an output column's variable the name of its output clause.
 */
public class DmnJsonConverter {

    /**
     * Used only to create the output nodes in convertToJson; one instance is shared by all calls
     * on this converter.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The model id names the definition when the JSON has no id; version and last update are not
     * part of DMN XML and are not kept.
     */
    public DmnDefinition convertToDmn(JsonNode modelNode, Long modelId, int modelVersion, Date lastUpdated) {
        String key = text(modelNode, "key");
        String name = text(modelNode, "name");

        DmnDefinition definition = new DmnDefinition();
        String id = text(modelNode, "id");
        // Example: JSON without an id and model id 42 gives the definition id definition_42; a
        // null model id gives definition_null.
        definition.setId(id != null ? id : "definition_" + modelId);
        definition.setName(name);
        // The same fixed namespace for every converted definition, because the JSON carries none.
        definition.setNamespace("http://welvaren.com/dmn");

        Decision decision = new Decision();
        // The decision id is the JSON key; a missing key gives a null decision id and the table id
        // decisionTable_null.
        decision.setId(key);
        decision.setName(name);
        definition.getDecisions().add(decision);

        DecisionTable decisionTable = new DecisionTable();
        decisionTable.setId("decisionTable_" + key);
        String hitIndicator = text(modelNode, "hitIndicator");
        // A missing or null hitIndicator falls back to FIRST; any other text is passed through
        // unchecked.
        decisionTable.setHitPolicy(hitIndicator != null ? hitIndicator : "FIRST");
        decision.setDecisionTable(decisionTable);

        for (JsonNode expressionNode : list(modelNode, "inputExpressions")) {
            InputClause inputClause = new InputClause();
            inputClause.setId(text(expressionNode, "id"));
            inputClause.setLabel(text(expressionNode, "label"));
            LiteralExpression inputExpression = new LiteralExpression();
            // The expression id comes from the column id; for example, column in1 gives
            // inputExpression_in1.
            inputExpression.setId("inputExpression_" + inputClause.getId());
            inputExpression.setTypeRef(text(expressionNode, "type"));
            // variableId becomes the expression text, so the input column evaluates that variable
            // name.
            inputExpression.setText(text(expressionNode, "variableId"));
            inputClause.setInputExpression(inputExpression);
            decisionTable.getInputs().add(inputClause);
        }

        for (JsonNode expressionNode : list(modelNode, "outputExpressions")) {
            OutputClause outputClause = new OutputClause();
            outputClause.setId(text(expressionNode, "id"));
            outputClause.setLabel(text(expressionNode, "label"));
            // For outputs, variableId is stored as the clause name, not as an expression;
            // convertToJson reads it back from the name.
            outputClause.setName(text(expressionNode, "variableId"));
            outputClause.setTypeRef(text(expressionNode, "type"));
            decisionTable.getOutputs().add(outputClause);
        }

        // Rule numbering starts at 1 and follows the JSON array order, giving rule1, rule2 and so
        // on.
        int ruleIndex = 1;
        for (JsonNode ruleNode : list(modelNode, "rules")) {
            DecisionRule rule = new DecisionRule();
            rule.setId("rule" + ruleIndex);
            // Entries are built per table column, not per key in the rule node: keys that match no
            // column are ignored, and a column missing from the rule gets an empty cell.
            for (InputClause inputClause : decisionTable.getInputs()) {
                UnaryTests inputEntry = new UnaryTests();
                // Example: column in1 in the second rule gives the id inputEntry_in1_2; output
                // entries follow the same pattern.
                inputEntry.setId("inputEntry_" + inputClause.getId() + "_" + ruleIndex);
                inputEntry.setText(cell(ruleNode, inputClause.getId()));
                rule.getInputEntries().add(new RuleInputClauseContainer(inputClause, inputEntry));
            }
            for (OutputClause outputClause : decisionTable.getOutputs()) {
                LiteralExpression outputEntry = new LiteralExpression();
                outputEntry.setId("outputEntry_" + outputClause.getId() + "_" + ruleIndex);
                outputEntry.setText(cell(ruleNode, outputClause.getId()));
                rule.getOutputEntries().add(new RuleOutputClauseContainer(outputClause, outputEntry));
            }
            decisionTable.getRules().add(rule);
            ruleIndex++;
        }

        return definition;
    }

    /**
     * The editor JSON of the first decision that has a decision table.
     */
    public ObjectNode convertToJson(DmnDefinition definition) {
        ObjectNode modelNode = objectMapper.createObjectNode();
        // The top-level id and name come from the definition first; below, the name is replaced by
        // the decision's name when the decision has one.
        modelNode.put("id", definition.getId());
        modelNode.put("name", definition.getName());

        Decision decision = null;
        // Decisions without a table are skipped; only the first decision with a table is
        // converted, and any later ones are dropped.
        for (Decision candidate : definition.getDecisions()) {
            if (candidate.getDecisionTable() != null) {
                decision = candidate;
                break;
            }
        }
        // The three arrays are added before the null check, so even a definition with no table
        // yields empty inputExpressions, outputExpressions and rules.
        ArrayNode inputsNode = modelNode.putArray("inputExpressions");
        ArrayNode outputsNode = modelNode.putArray("outputExpressions");
        ArrayNode rulesNode = modelNode.putArray("rules");
        if (decision == null) {
            return modelNode;
        }
        // The decision id is written as key, mirroring convertToDmn, which takes the decision id
        // from key.
        modelNode.put("key", decision.getId());
        if (decision.getName() != null) {
            modelNode.put("name", decision.getName());
        }
        DecisionTable decisionTable = decision.getDecisionTable();
        // The hit policy is written as stored; no FIRST default is applied in this direction.
        modelNode.put("hitIndicator", decisionTable.getHitPolicy());

        for (InputClause inputClause : decisionTable.getInputs()) {
            ObjectNode inputNode = inputsNode.addObject();
            inputNode.put("id", inputClause.getId());
            inputNode.put("label", inputClause.getLabel());
            // An input clause without an expression gets no variableId or type field at all.
            if (inputClause.getInputExpression() != null) {
                inputNode.put("variableId", inputClause.getInputExpression().getText());
                inputNode.put("type", inputClause.getInputExpression().getTypeRef());
            }
        }
        for (OutputClause outputClause : decisionTable.getOutputs()) {
            ObjectNode outputNode = outputsNode.addObject();
            outputNode.put("id", outputClause.getId());
            outputNode.put("label", outputClause.getLabel());
            outputNode.put("variableId", outputClause.getName());
            outputNode.put("type", outputClause.getTypeRef());
        }
        for (DecisionRule rule : decisionTable.getRules()) {
            ObjectNode ruleNode = rulesNode.addObject();
            // Cells are keyed by clause id; entries whose clause is null are skipped, and when two
            // entries share a clause the last one wins.
            for (RuleInputClauseContainer container : rule.getInputEntries()) {
                if (container.getInputClause() != null) {
                    ruleNode.put(container.getInputClause().getId(), container.getInputEntry().getText());
                }
            }
            for (RuleOutputClauseContainer container : rule.getOutputEntries()) {
                if (container.getOutputClause() != null) {
                    ruleNode.put(container.getOutputClause().getId(), container.getOutputEntry().getText());
                }
            }
        }
        return modelNode;
    }

    /**
     * Returns null for a null node, a missing field or a JSON null; any other value, numbers
     * included, comes back as text, so 5 gives "5".
     */
    protected String text(JsonNode node, String field) {
        JsonNode value = node != null ? node.get(field) : null;
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Missing cells and a null column id become an empty string, so every rule entry built in
     * convertToDmn has non-null text.
     */
    protected String cell(JsonNode ruleNode, String columnId) {
        String value = columnId != null ? text(ruleNode, columnId) : null;
        return value != null ? value : "";
    }

    /**
     * Always returns a new list; a missing field or a non-array value gives an empty list, so the
     * callers' loops simply do nothing.
     */
    protected List<JsonNode> list(JsonNode node, String field) {
        List<JsonNode> result = new ArrayList<>();
        JsonNode value = node != null ? node.get(field) : null;
        if (value != null && value.isArray()) {
            value.forEach(result::add);
        }
        return result;
    }
}
