/*
 * Runs as an Activiti service task that fills a stored Word template with process data and
 * attaches the result to the process instance. execute reads field expressions for the template
 * id, target variable, optional file name, output format and two optional comma-separated lists of
 * extra data sources and their names. The result goes through the overloads into
 * generateTemplateAndStoreContent, which builds the data record, runs the Aspose ReportingEngine,
 * saves DOCX or PDF to a temp file and stores it as related content. The new content id is then
 * written to the named variable, and a rendition is queued once the surrounding transaction
 * commits.
 */
package com.welvaren.runtime.activiti.bean.docgen;

import com.welvaren.api.docgen.TemplateVariableProcessor;
import com.welvaren.api.docgen.TemplateVariableProducer;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.domain.runtime.RuntimeDocumentTemplate;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.runtime.ContentRenditionService;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.service.runtime.RuntimeDocumentTemplateService;
import com.aspose.words.Document;
import com.aspose.words.ReportingEngine;
import com.aspose.words.SaveFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.converter.util.CommaSplitter;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateHelper;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.el.ExpressionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component("activiti_generateDocumentDelegate")
public class GenerateDocumentBean implements JavaDelegate {
	
	@Autowired
	protected RuntimeDocumentTemplateService runtimeDocumentTemplateService;
	
	@Autowired
	protected RelatedContentService relatedContentService;
	
	@Autowired
	protected ContentRenditionService contentRenditionService;
	
	@Autowired(required=false)
	protected TemplateVariableProcessor templateVariableProcessor;

	@Autowired(required=false)
	protected TemplateVariableProducer templateVariableProducer;
	
	@Autowired
	protected ExpressionManager expressionManager;
	
	protected static final String EXPRESSION_OUTPUT_FORMAT = "outputFormat";
	protected static final String EXPRESSION_TEMPLATE_ID = "templateId";
	protected static final String EXPRESSION_TEMPLATE_NAME = "templateName";
	protected static final String EXPRESSION_VARIABLE_NAME = "variableName";
	protected static final String EXPRESSION_FILE_NAME = "fileName";
	protected static final String EXPRESSION_ADDITIONAL_DATA_SOURCES = "additionalDataSources";
	protected static final String EXPRESSION_ADDITIONAL_DATA_SOURCE_NAMES = "additionalDataSourceNames";
	
	@Override
	public void execute(DelegateExecution execution) {
		
		// Process expressions
		Expression templateIdExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_TEMPLATE_ID);
		// The template id value is turned into text and parsed, so "42" gives 42 and a non-numeric
		// value throws NumberFormatException.
		Long templateIdValue = Long.valueOf(templateIdExpression.getValue(execution).toString());
		
		Expression templateNameExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_TEMPLATE_NAME);
		String templateNameValue = templateNameExpression.getValue(execution).toString();
		
		Expression variableNameExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_VARIABLE_NAME);
		String variableNameValue = variableNameExpression.getValue(execution).toString();
		
		// The field's expression text is split on commas without being evaluated, so "${a}, ${b}"
		// gives two texts, each evaluated on its own below.
		List<String> additionalDataSourcesExpressionTexts = getFieldExpressions(execution, EXPRESSION_ADDITIONAL_DATA_SOURCES);
		List<String> additionalDataSourceNamesExpressionTexts = getFieldExpressions(execution, EXPRESSION_ADDITIONAL_DATA_SOURCE_NAMES);
		Object[] additionalDataSources = null;
		String[] additionalDataSourceNames = null;
		// If neither list is set, both arrays stay null and the single-source path is used later;
		// if just one is set, the size check below fails.
		if (additionalDataSourcesExpressionTexts.size() > 0 || additionalDataSourceNamesExpressionTexts.size() > 0) {
			if (additionalDataSourcesExpressionTexts.size() != additionalDataSourceNamesExpressionTexts.size()) {
				throw new ActivitiException("Number of data source expressions: " + additionalDataSourcesExpressionTexts + " doesn't match with data source names: " + additionalDataSourceNamesExpressionTexts);
			}
			
			additionalDataSources = new Object[additionalDataSourcesExpressionTexts.size()];
			additionalDataSourceNames = new String[additionalDataSourceNamesExpressionTexts.size()];
			int i = 0;
			for (String additionalDataSourcesExpressionText : additionalDataSourcesExpressionTexts) {
				// Each text is trimmed and evaluated against this execution; the name at the same
				// position is paired with the result by index.
				Expression adsExpression = expressionManager.createExpression(additionalDataSourcesExpressionText.trim());
				additionalDataSources[i] = adsExpression.getValue(execution);
				additionalDataSourceNames[i] = additionalDataSourceNamesExpressionTexts.get(i).trim();
				i++;
			}
		}

		// By default the file name equals the target variable name; a missing, null or blank file
		// name expression keeps this default. The extension is added when the content is stored.
		String fileNameValue = variableNameValue;
		Expression fileNameExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_FILE_NAME);
		if (fileNameExpression != null) {
			Object fileNameObject = fileNameExpression.getValue(execution);
			String fileNameExpr = fileNameObject != null ? fileNameObject.toString() : null;
			if (fileNameExpr != null && !fileNameExpr.trim().isEmpty()) {
				fileNameValue = fileNameExpr;
			}
		}
		
		Expression outputFormatExpression = DelegateHelper.getFieldExpression(execution, EXPRESSION_OUTPUT_FORMAT);
		Object outputFormatObject = outputFormatExpression.getValue(execution);

		try {
			// Only the exact, case-sensitive text "word" selects DOCX; a null or any other value
			// produces PDF.
			if (outputFormatObject != null && "word".equals(outputFormatObject.toString())) {
				generateWordDocumentFromWordTemplate(execution, templateIdValue, templateNameValue, variableNameValue, fileNameValue, additionalDataSources, additionalDataSourceNames);
			} else {
				generatePdfDocumentFromWordTemplate(execution, templateIdValue, templateNameValue, variableNameValue, fileNameValue, additionalDataSources, additionalDataSourceNames);
			}
		} catch (Exception e) {
			// Any failure in generation, saving or storing is wrapped so the engine sees an
			// ActivitiException.
			throw new ActivitiException("Error while generating document.", e);
		}
		
	}
	
	/**
	 * Overloads without data sources pass nulls, which leads to the single-record createDocument
	 * path.
	 */
	public void generateWordDocumentFromWordTemplate(DelegateExecution execution,
			Long templateId, String templateName, String variableName, String outputFileName) throws Exception {
		generateWordDocumentFromWordTemplate(execution, templateId, templateName, variableName, outputFileName, null, null);
	}
	
	/**
	 * templateName is accepted here but not passed on; the template is located by id alone.
	 */
	public void generateWordDocumentFromWordTemplate(DelegateExecution execution,
			Long templateId, String templateName, String variableName, String outputFileName, Object[] additionalDataSources, String[] additionalDataSourceNames) throws Exception {
		generateTemplateAndStoreContent(execution, templateId, variableName, outputFileName, true, additionalDataSources, additionalDataSourceNames);
	}
	
	public void generatePdfDocumentFromWordTemplate(DelegateExecution execution,
											 Long templateId, String templateName, String variableName, String outputFileName) throws Exception {
		generatePdfDocumentFromWordTemplate(execution, templateId, templateName, variableName, outputFileName, null, null);
	}
	
	public void generatePdfDocumentFromWordTemplate(DelegateExecution execution,
			Long templateId, String templateName, String variableName, String outputFileName, Object[] additionalDataSources, String[] additionalDataSourceNames) throws Exception {
		generateTemplateAndStoreContent(execution, templateId, variableName, outputFileName, false, additionalDataSources, additionalDataSourceNames);
	}
	
	protected void generateTemplateAndStoreContent(DelegateExecution execution, 
			Long templateId, String variableName, String outputFileName, boolean generateWordDocument) throws Exception {
		generateTemplateAndStoreContent(execution, templateId, variableName, outputFileName, generateWordDocument, null, null);
	}
	
	protected void generateTemplateAndStoreContent(DelegateExecution execution, 
			Long templateId, String variableName, String outputFileName, boolean generateWordDocument, Object[] additionalDataSources, String[] additionalDataSourceNames) throws Exception {
		
		RuntimeDocumentTemplate runtimeDocumentTemplate = runtimeDocumentTemplateService.findById(templateId);
		// Is template from same process definition the variable is stored on
		if (!execution.getProcessDefinitionId().equals(runtimeDocumentTemplate.getProcessDefinitionId())) {
			return;
		}
		
		ActivitiVariablesDataRecord variablesDataRecord = new ActivitiVariablesDataRecord(execution, runtimeDocumentTemplate, 
				templateVariableProcessor, templateVariableProducer);
		
		Document doc = null;
		// Index 0 holds the process variable record with a null name and each extra source moves
		// up by one; two extra sources give arrays of length 3.
		if (additionalDataSources != null && additionalDataSourceNames != null) {
			Object[] dataSources = new Object[additionalDataSources.length + 1];
			String[] dataSourceNames = new String[additionalDataSourceNames.length + 1];
			
			for (int i=0; i<dataSources.length; i++) {
				if (i == 0) {
					dataSources[i] = variablesDataRecord;
					dataSourceNames[i] = null;
				} else {
					dataSources[i] = additionalDataSources[i-1];
					dataSourceNames[i] = additionalDataSourceNames[i-1];
				}
			}
			
			doc = createDocument(dataSources, dataSourceNames, runtimeDocumentTemplateService.getContent(runtimeDocumentTemplate));
		} else {
			doc = createDocument(variablesDataRecord, runtimeDocumentTemplateService.getContent(runtimeDocumentTemplate));
		}
		
		// The suffix depends on the output format; the file only buffers the saved document so it
		// can be read back as a stream.
		File tempFile = File.createTempFile("activiti-generated-document", generateWordDocument ? ".docx" : ".pdf");
		try {
			FileOutputStream outputStream = new FileOutputStream(tempFile);
			try {
				doc.save(outputStream, generateWordDocument ? SaveFormat.DOCX : SaveFormat.PDF);
				outputStream.flush();
			} finally {
				// The output stream must be closed before the file is reopened for reading below,
				// so the whole document is in the file.
				outputStream.close();
			}
		
			RelatedContent relatedContent = null;
			FileInputStream inputStream = new FileInputStream(tempFile);
			try {
				if (generateWordDocument) {
					relatedContent = storeAsRelatedContent(execution, outputFileName + ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", variableName, inputStream);
				} else {
					relatedContent = storeAsRelatedContent(execution, outputFileName + ".pdf", "application/pdf", variableName, inputStream);
				}
			} finally {
				inputStream.close();
			}
		
			if (relatedContent != null) {
				// The process variable receives the stored content id, not the document bytes, and
				// only when storing returned content.
				execution.setVariable(variableName, relatedContent.getId());
			}
		
		} finally {
			// The temp file is deleted on every path, also when saving or storing fails.
			tempFile.delete();
		}
	}
	
	protected Document createDocument(ActivitiVariablesDataRecord variablesDataRecord, InputStream inputStream) throws Exception {
		Document doc = new Document(inputStream);
		
		doc.getMailMerge().setUseNonMergeFields(true);

		// TODO: does this have to be here?
		ReportingEngine.setUseReflectionOptimization(false);
		
		// Read data and perform mail merge
		ReportingEngine engine = new ReportingEngine();
		// The record is passed without a data source name, so templates refer to its fields
		// directly.
		engine.buildReport(doc, variablesDataRecord);
		
		return doc;
	}
	
	protected Document createDocument(Object[] dataSources, String[] dataSourceNames, InputStream inputStream) throws Exception {
		Document doc = new Document(inputStream);
		
		doc.getMailMerge().setUseNonMergeFields(true);

		// TODO: does this have to be here?
		ReportingEngine.setUseReflectionOptimization(false);
		
		// Read data and perform mail merge
		ReportingEngine engine = new ReportingEngine();
		// The names array runs parallel to the data sources; the null name at index 0 leaves the
		// process variables unnamed while extra sources are reached by their names.
		engine.buildReport(doc, dataSources, dataSourceNames);
		
		return doc;
	}
	
	protected RelatedContent storeAsRelatedContent(DelegateExecution execution, String outputFileName, String mimeType, String fieldName, InputStream inputStream) {
		// The content is recorded for the current user and linked to the process instance, with
		// the target variable name as its field.
		final RelatedContent relatedContent = relatedContentService.createRelatedContent(SecurityUtils.getCurrentUserObject(),
				outputFileName, null, null, null, execution.getProcessInstanceId(), fieldName, 
				mimeType, inputStream, null);
		
		// The caller closes this stream again in its finally block; a second close on a
		// FileInputStream has no effect.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ioe) {
				// Silently ignore it
			}
		}
		
		// Create rendition once content is inserted
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
			@Override
			public void afterCommit() {
				// This runs only after commit, so the stored content row exists when the rendition
				// job reads it; after a rollback nothing is queued. Registering requires
				// transaction synchronization to be active on this thread, otherwise Spring throws
				// IllegalStateException.
				contentRenditionService.asyncProcessContentAndQueueRendition(relatedContent.getId());
			}
		});
		
		return relatedContent;
	}
	
	/**
	 * A missing field or one with no expression text gives an empty list, so callers can check
	 * sizes without a null test.
	 */
	protected List<String> getFieldExpressions(DelegateExecution execution, String fieldName) {
		Expression expression = DelegateHelper.getFieldExpression(execution, fieldName);
		if (expression != null && expression.getExpressionText() != null) {
			return CommaSplitter.splitCommas(expression.getExpressionText());
		}
		
		return new ArrayList<String>();
	}
}
