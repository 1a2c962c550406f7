/*
 * Parses DMN decision-table XML into the model in one forward pass over StAX events, writes that
 * model back out as XML, and checks a document against a subset of the schema. convertToDmnModel
 * keeps the last opened decision, table, input clause, rule and expression as cursor variables, so
 * each nested element attaches to the parent of its kind seen most recently. convertToXML writes
 * the same nesting back in a fixed order. validateModel reads the input twice, first to check the
 * root element and then through convertToDmnModel, and afterwards checks ids, hit policy and entry
 * counts on the resulting model. All failures surface as the unchecked DmnXMLException.
 */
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

import com.welvaren.dmn.converter.util.InputStreamProvider;
import com.welvaren.dmn.xml.exception.DmnXMLException;
import com.welvaren.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads DMN 1.1 XML decision tables: definitions, decisions, their decision table with input
 * clauses (and input expression), output clauses and rules. Elements are matched by local name.
 */
public class DmnXMLConverter {

    /**
     * convertToXML declares this as the default namespace on the root, and validateModel requires
     * it of the root element; convertToDmnModel matches local names only and never looks at
     * namespaces.
     */
    public static final String DMN_NAMESPACE = "http://www.omg.org/spec/DMN/20151101/dmn.xsd";

    /**
     * validateModel compares against these with exact, case-sensitive string equality, so "unique"
     * or "RULE_ORDER" are rejected; a table without a hitPolicy attribute is not checked against
     * this list at all.
     */
    protected static final List<String> HIT_POLICIES = Arrays.asList("UNIQUE", "FIRST", "PRIORITY", "ANY", "COLLECT", "RULE ORDER", "OUTPUT ORDER");

    /**
     * Reads the document to its end. A rule's n-th input entry belongs to the n-th input clause of
     * its table, and likewise for output entries. XML that cannot be read ends in an
     * XMLStreamException.
     */
    public DmnDefinition convertToDmnModel(XMLStreamReader xtr) throws XMLStreamException {
        // Filled in place as elements arrive; a document without a definitions element still
        // returns a definition, with null id, name and namespace.
        DmnDefinition definition = new DmnDefinition();
        // These five are a cursor: each holds the element of its kind opened most recently and is
        // not reset on that element's end tag, so later children attach to whichever parent came
        // last; only currentExpression is cleared, at the end of an expression element.
        Decision decision = null;
        DecisionTable decisionTable = null;
        InputClause inputClause = null;
        DecisionRule rule = null;
        Expression currentExpression = null;

        while (xtr.hasNext()) {
            int event = xtr.next();
            if (event == XMLStreamConstants.END_ELEMENT) {
                String localName = xtr.getLocalName();
                // Clearing here keeps a later text element, such as one inside a rule but outside
                // any entry, from overwriting the text of the expression that just closed.
                if ("inputExpression".equals(localName) || "inputEntry".equals(localName) || "outputEntry".equals(localName)) {
                    currentExpression = null;
                }
                continue;
            }
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }

            // Only local names are compared, so these elements are accepted under any namespace or
            // prefix.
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
                // A decisionTable seen before any decision still collects its clauses and rules,
                // but it is attached to no decision and so is absent from the returned definition.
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
                // An inputExpression with no input before it is dropped, and so is its text,
                // because currentExpression stays unset.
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
                    // Entries pair with clauses by position: with inputs [age, income], the first
                    // inputEntry gets index 0 and age, the second index 1 and income, and a third
                    // gets index 2, which is not below 2, so its clause is null. decisionTable is
                    // non-null here because rule is only ever set while a table exists.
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
                    // Same positional pairing for output entries; an entry beyond the last output
                    // clause gets a null clause.
                    int index = rule.getOutputEntries().size();
                    OutputClause clause = index < decisionTable.getOutputs().size() ? decisionTable.getOutputs().get(index) : null;
                    rule.getOutputEntries().add(new RuleOutputClauseContainer(clause, outputEntry));
                    currentExpression = outputEntry;
                }
                break;

            case "text":
                if (currentExpression != null) {
                    // getElementText reads the element's character content and leaves the reader
                    // on the text end tag, which the next call to next() passes; a text element
                    // with child elements raises XMLStreamException, and an empty one sets ""
                    // rather than null.
                    currentExpression.setText(xtr.getElementText());
                }
                break;

            default:
                break;
            }
        }

        // Reached once hasNext is false, after the end of the document.
        return definition;
    }

    /**
     * Writes the definition as DMN 1.1 XML (UTF-8), in the form convertToDmnModel reads.
     */
    public byte[] convertToXML(DmnDefinition definition) {
        try {
            // The writer fills this buffer; its bytes are complete only after the writer is closed
            // below.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLStreamWriter xtw = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xtw.writeStartDocument("UTF-8", "1.0");
            // The root is written unprefixed and then declared as the default namespace, so it and
            // every unprefixed child land in the DMN namespace.
            xtw.writeStartElement("definitions");
            xtw.writeDefaultNamespace(DMN_NAMESPACE);
            // writeAttribute omits null values, so a null id, name or namespace is simply absent
            // and reads back as null.
            writeAttribute(xtw, "id", definition.getId());
            writeAttribute(xtw, "name", definition.getName());
            writeAttribute(xtw, "namespace", definition.getNamespace());
            for (Decision decision : definition.getDecisions()) {
                xtw.writeStartElement("decision");
                writeAttribute(xtw, "id", decision.getId());
                writeAttribute(xtw, "name", decision.getName());
                DecisionTable decisionTable = decision.getDecisionTable();
                // A decision without a table is written as an empty decision element, which
                // validateModel would then reject.
                if (decisionTable != null) {
                    xtw.writeStartElement("decisionTable");
                    writeAttribute(xtw, "id", decisionTable.getId());
                    writeAttribute(xtw, "hitPolicy", decisionTable.getHitPolicy());
                    for (InputClause input : decisionTable.getInputs()) {
                        xtw.writeStartElement("input");
                        writeAttribute(xtw, "id", input.getId());
                        writeAttribute(xtw, "label", input.getLabel());
                        if (input.getInputExpression() != null) {
                            xtw.writeStartElement("inputExpression");
                            writeAttribute(xtw, "id", input.getInputExpression().getId());
                            writeAttribute(xtw, "typeRef", input.getInputExpression().getTypeRef());
                            // writeText always emits a text child, empty when the text is null, so
                            // a null text reads back as "".
                            writeText(xtw, input.getInputExpression());
                            xtw.writeEndElement();
                        }
                        xtw.writeEndElement();
                    }
                    for (OutputClause output : decisionTable.getOutputs()) {
                        xtw.writeStartElement("output");
                        writeAttribute(xtw, "id", output.getId());
                        writeAttribute(xtw, "label", output.getLabel());
                        writeAttribute(xtw, "name", output.getName());
                        writeAttribute(xtw, "typeRef", output.getTypeRef());
                        xtw.writeEndElement();
                    }
                    for (DecisionRule rule : decisionTable.getRules()) {
                        xtw.writeStartElement("rule");
                        writeAttribute(xtw, "id", rule.getId());
                        // convertToDmnModel pairs entries with clauses by position, so a rule's
                        // input entries must be in the same order as decisionTable.getInputs() for
                        // the round trip to keep each entry on its column.
                        for (RuleInputClauseContainer entry : rule.getInputEntries()) {
                            xtw.writeStartElement("inputEntry");
                            // getInputEntry() and getOutputEntry() are dereferenced without a
                            // check, so every container must hold an entry.
                            writeAttribute(xtw, "id", entry.getInputEntry().getId());
                            writeText(xtw, entry.getInputEntry());
                            xtw.writeEndElement();
                        }
                        for (RuleOutputClauseContainer entry : rule.getOutputEntries()) {
                            xtw.writeStartElement("outputEntry");
                            writeAttribute(xtw, "id", entry.getOutputEntry().getId());
                            writeText(xtw, entry.getOutputEntry());
                            xtw.writeEndElement();
                        }
                        xtw.writeEndElement();
                    }
                    xtw.writeEndElement();
                }
                xtw.writeEndElement();
            }
            xtw.writeEndElement();
            xtw.writeEndDocument();
            // Closing flushes the writer before the buffer is read; it does not close the
            // ByteArrayOutputStream, which needs no closing.
            xtw.close();
            return out.toByteArray();
        } catch (XMLStreamException e) {
            // XMLStreamException is checked, so it is wrapped here to keep the method signature
            // free of it.
            throw new DmnXMLException("could not write dmn xml", e);
        }
    }

    /**
     * Checks DMN XML against the rules of the DMN 1.1 schema that this converter covers: a
     * definitions root in the DMN namespace; ids on the definitions, decisions, tables, clauses and
     * rules, unique within the document; a known hit policy; an input expression on every input;
     * and every rule with one entry per input and per output. Throws DmnXMLException on the first
     * violation.
     */
    public void validateModel(InputStreamProvider inputStreamProvider) {
        DmnDefinition definition;
        try {
            // The provider is asked for a stream twice, so it must hand out a fresh stream
            // positioned at the start on each call.
            try (InputStream in = inputStreamProvider.getInputStream()) {
                XMLStreamReader xtr = XmlUtil.createSafeXmlInputFactory().createXMLStreamReader(in);
                // nextTag skips whitespace, comments and processing instructions to the first
                // start tag, and throws XMLStreamException if other content comes first.
                xtr.nextTag();
                if (!"definitions".equals(xtr.getLocalName()) || !DMN_NAMESPACE.equals(xtr.getNamespaceURI())) {
                    // This exception is neither an XMLStreamException nor an IOException, so it
                    // passes the catch below unchanged; try-with-resources still closes the
                    // stream.
                    throw new DmnXMLException("root element must be definitions in namespace " + DMN_NAMESPACE, null);
                }
                xtr.close();
            }
            try (InputStream in = inputStreamProvider.getInputStream()) {
                XMLStreamReader xtr = XmlUtil.createSafeXmlInputFactory().createXMLStreamReader(in);
                definition = convertToDmnModel(xtr);
                xtr.close();
            }
        } catch (XMLStreamException | IOException e) {
            // Parse and I/O failures from either pass become DmnXMLException with the original as
            // cause.
            throw new DmnXMLException("invalid dmn xml: " + e.getMessage(), e);
        }
        // One set for the whole document, so ids must be unique across all element kinds: a rule
        // and a decision sharing an id fail as a duplicate.
        Set<String> ids = new HashSet<>();
        checkId(ids, definition.getId(), "definitions");
        for (Decision decision : definition.getDecisions()) {
            checkId(ids, decision.getId(), "decision");
            DecisionTable decisionTable = decision.getDecisionTable();
            if (decisionTable == null) {
                throw new DmnXMLException("decision " + decision.getId() + " has no decisionTable", null);
            }
            checkId(ids, decisionTable.getId(), "decisionTable");
            // A null hitPolicy passes; only a present value is checked.
            if (decisionTable.getHitPolicy() != null && !HIT_POLICIES.contains(decisionTable.getHitPolicy())) {
                throw new DmnXMLException("invalid hitPolicy " + decisionTable.getHitPolicy(), null);
            }
            for (InputClause input : decisionTable.getInputs()) {
                checkId(ids, input.getId(), "input");
                if (input.getInputExpression() == null) {
                    throw new DmnXMLException("input " + input.getId() + " has no inputExpression", null);
                }
            }
            // A table may have no inputs, but it must have at least one output.
            if (decisionTable.getOutputs().isEmpty()) {
                throw new DmnXMLException("decisionTable " + decisionTable.getId() + " has no output", null);
            }
            for (OutputClause output : decisionTable.getOutputs()) {
                checkId(ids, output.getId(), "output");
            }
            for (DecisionRule rule : decisionTable.getRules()) {
                checkId(ids, rule.getId(), "rule");
                // With 2 inputs and 1 output, a rule with 2 input entries and 1 output entry
                // passes; one with 3 input entries, whose third was paired with a null clause
                // while parsing, fails here.
                if (rule.getInputEntries().size() != decisionTable.getInputs().size()
                        || rule.getOutputEntries().size() != decisionTable.getOutputs().size()) {
                    throw new DmnXMLException("rule " + rule.getId() + " needs one entry per input and output", null);
                }
            }
        }
    }

    protected void checkId(Set<String> ids, String id, String element) {
        // The pattern asks for a first character that is a letter or underscore, then word
        // characters, dots or hyphens: "rule_1" and "_a.b-c" pass, "1rule" and "a b" fail.
        if (id == null || id.isEmpty() || !id.matches("^[\\p{L}_][\\w.\\-]*$")) {
            throw new DmnXMLException("invalid id '" + id + "' on " + element, null);
        }
        // Set.add returns false when the id is already present, so the second occurrence throws;
        // an id is only added after passing the format check.
        if (!ids.add(id)) {
            throw new DmnXMLException("duplicate id " + id, null);
        }
    }

    protected void writeAttribute(XMLStreamWriter xtw, String name, String value) throws XMLStreamException {
        if (value != null) {
            xtw.writeAttribute(name, value);
        }
    }

    protected void writeText(XMLStreamWriter xtw, Expression expression) throws XMLStreamException {
        xtw.writeStartElement("text");
        xtw.writeCharacters(expression.getText() != null ? expression.getText() : "");
        xtw.writeEndElement();
    }

    /**
     * A null namespace URI makes StAX match the attribute by local name without comparing
     * namespaces; the result is null when the attribute is absent.
     */
    protected String attribute(XMLStreamReader xtr, String name) {
        return xtr.getAttributeValue(null, name);
    }
}
