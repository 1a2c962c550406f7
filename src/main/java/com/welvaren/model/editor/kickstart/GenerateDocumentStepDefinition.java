/*
 * Holds the settings of a document-generation step as a plain bean: the template to use, the
 * process variable that receives the result, and the output file name and format. It adds no
 * behaviour beyond the id, type, name and description that StepDefinition shares with every step.
 */
package com.welvaren.model.editor.kickstart;

/**
 * Generates a document from a template into a process variable.
 */
public class GenerateDocumentStepDefinition extends StepDefinition {

    /**
     * Only a reference to the template is kept; it is null until set, and nothing here checks it.
     */
    protected DocumentTemplateReference template;
    protected String variable;
    protected String fileName;
    protected String outputFormat;

    public DocumentTemplateReference getTemplate() {
        return template;
    }

    public void setTemplate(DocumentTemplateReference template) {
        this.template = template;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

}
