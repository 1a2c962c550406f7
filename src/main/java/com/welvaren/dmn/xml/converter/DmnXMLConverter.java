package com.welvaren.dmn.xml.converter;

import com.welvaren.dmn.model.Decision;
import com.welvaren.dmn.model.DecisionRule;
import com.welvaren.dmn.model.DecisionTable;
import com.welvaren.dmn.model.DmnDefinition;
import com.welvaren.dmn.model.Expression;
import com.welvaren.dmn.model.InputClause;
import com.welvaren.dmn.model.LiteralExpression;
import com.welvaren.dmn.model.OutputClause;
import com.welvaren.dmn.model.RuleInputClauseContainer;
import com.welvaren.dmn.model.RuleOutputClauseContainer;
import com.welvaren.dmn.model.UnaryTests;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads DMN 1.1 XML decision tables: definitions, decisions, their decision table with input
 * clauses (and input expression), output clauses and rules. Elements are matched by local name.
 */
public class DmnXMLConverter {

    /**
     * Reads the document to its end. A rule's n-th input entry belongs to the n-th input clause of
     * its table, and likewise for output entries. XML that cannot be read ends in an
     * XMLStreamException.
     */
    public DmnDefinition convertToDmnModel(XMLStreamReader xtr) throws XMLStreamException {
        DmnDefinition definition = new DmnDefinition();
        Decision decision = null;
        DecisionTable decisionTable = null;
        InputClause inputClause = null;
        DecisionRule rule = null;
        Expression currentExpression = null;

        while (xtr.hasNext()) {
            int event = xtr.next();
            if (event == XMLStreamConstants.END_ELEMENT) {
                String localName = xtr.getLocalName();
                if ("inputExpression".equals(localName) || "inputEntry".equals(localName) || "outputEntry".equals(localName)) {
                    currentExpression = null;
                }
                continue;
            }
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }

            switch (xtr.getLocalName()) {
            case "definitions":
                definition.setId(attribute(xtr, "id"));
                definition.setName(attribute(xtr, "name"));
                definition.setNamespace(attribute(xtr, "namespace"));
                break;

            case "decision":
                decision = new Decision();
                decision.setId(attribute(xtr, "id"));
                decision.setName(attribute(xtr, "name"));
                definition.getDecisions().add(decision);
                break;

            case "decisionTable":
                decisionTable = new DecisionTable();
                decisionTable.setId(attribute(xtr, "id"));
                decisionTable.setHitPolicy(attribute(xtr, "hitPolicy"));
                if (decision != null) {
                    decision.setDecisionTable(decisionTable);
                }
                break;

            case "input":
                if (decisionTable != null) {
                    inputClause = new InputClause();
                    inputClause.setId(attribute(xtr, "id"));
                    inputClause.setLabel(attribute(xtr, "label"));
                    decisionTable.getInputs().add(inputClause);
                }
                break;

            case "inputExpression":
                if (inputClause != null) {
                    LiteralExpression inputExpression = new LiteralExpression();
                    inputExpression.setId(attribute(xtr, "id"));
                    inputExpression.setTypeRef(attribute(xtr, "typeRef"));
                    inputClause.setInputExpression(inputExpression);
                    currentExpression = inputExpression;
                }
                break;

            case "output":
                if (decisionTable != null) {
                    OutputClause outputClause = new OutputClause();
                    outputClause.setId(attribute(xtr, "id"));
                    outputClause.setLabel(attribute(xtr, "label"));
                    outputClause.setName(attribute(xtr, "name"));
                    outputClause.setTypeRef(attribute(xtr, "typeRef"));
                    decisionTable.getOutputs().add(outputClause);
                }
                break;

            case "rule":
                if (decisionTable != null) {
                    rule = new DecisionRule();
                    rule.setId(attribute(xtr, "id"));
                    decisionTable.getRules().add(rule);
                }
                break;

            case "inputEntry":
                if (rule != null) {
                    UnaryTests inputEntry = new UnaryTests();
                    inputEntry.setId(attribute(xtr, "id"));
                    int index = rule.getInputEntries().size();
                    InputClause clause = index < decisionTable.getInputs().size() ? decisionTable.getInputs().get(index) : null;
                    rule.getInputEntries().add(new RuleInputClauseContainer(clause, inputEntry));
                    currentExpression = inputEntry;
                }
                break;

            case "outputEntry":
                if (rule != null) {
                    LiteralExpression outputEntry = new LiteralExpression();
                    outputEntry.setId(attribute(xtr, "id"));
                    int index = rule.getOutputEntries().size();
                    OutputClause clause = index < decisionTable.getOutputs().size() ? decisionTable.getOutputs().get(index) : null;
                    rule.getOutputEntries().add(new RuleOutputClauseContainer(clause, outputEntry));
                    currentExpression = outputEntry;
                }
                break;

            case "text":
                if (currentExpression != null) {
                    currentExpression.setText(xtr.getElementText());
                }
                break;

            default:
                break;
            }
        }

        return definition;
    }

    protected String attribute(XMLStreamReader xtr, String name) {
        return xtr.getAttributeValue(null, name);
    }
}
