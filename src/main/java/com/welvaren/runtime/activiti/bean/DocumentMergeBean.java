/*
 * Merges Word documents attached to chosen form fields of a process instance into one document
 * with Aspose.Words, then stores the result as new related content. mergeDocuments groups the
 * instance's field content by field and picks .doc and .docx files from the requested fields in
 * the order given. It appends them to the first document, saves through a temporary file and
 * writes the new content id into the named process variable. Any failure is logged and ends the
 * merge without setting that variable.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.content.transform.aspose.impl.TemporaryFile;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.service.runtime.RelatedContentStreamProvider;
import com.aspose.words.Document;
import com.aspose.words.License;
import com.aspose.words.LoadOptions;
import com.aspose.words.SaveOptions;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component("documentMergeBean")
public class DocumentMergeBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(DocumentMergeBean.class);

	@Inject
	protected RelatedContentService relatedContentService;

	@Inject
	protected RelatedContentStreamProvider streamProvider;

	@Inject
	protected Environment environment;

	protected License license;

	public void mergeDocuments(String fieldIds, String variable, DelegateExecution execution) {
		logger.info("fieldIds " + fieldIds + ", variable " + variable + " " + execution.getProcessInstanceId());
		// Both arguments are required; with either one empty nothing happens. fieldIds is a
		// semicolon-separated list, e.g. "contract;annex".
		if (StringUtils.isNotEmpty(fieldIds) && StringUtils.isNotEmpty(variable)) {
			String[] fieldIdArray = fieldIds.split(";");
			// Only this one page of field content, requested with 1000 and 0, is read; content
			// outside it is never considered.
			Page<RelatedContent> contentList = relatedContentService.getAllFieldContentForProcessInstance(execution.getProcessInstanceId(),
					1000, 0);
			logger.info("contentList " + contentList.getSize());
			Map<String, List<RelatedContent>> contentMap = new HashMap<String, List<RelatedContent>>();
			for (RelatedContent relatedContent : contentList) {
				logger.info("field " + relatedContent.getField());
				// Content with no field is skipped; the rest is grouped per field id, and a
				// field's list is created the first time that field appears.
				if (StringUtils.isNotEmpty(relatedContent.getField())) {
					List<RelatedContent> fieldContentList = null;
					if (contentMap.containsKey(relatedContent.getField())) {
						fieldContentList = contentMap.get(relatedContent.getField());
					} else {
						fieldContentList = new ArrayList<RelatedContent>();
					}
					fieldContentList.add(relatedContent);
					contentMap.put(relatedContent.getField(), fieldContentList);
					logger.info("putting " + relatedContent.getField() + " " + fieldContentList.size());
				}
			}
			List<RelatedContent> finalContentList = new ArrayList<RelatedContent>();
			// Merge order follows fieldIds, then each field's list order; a field id listed twice
			// contributes its documents twice. Names match case-insensitively, so "Report.DOCX" is
			// included.
			for (String fieldId : fieldIdArray) {
				if (contentMap.containsKey(fieldId)) {
					List<RelatedContent> fieldContentList = contentMap.get(fieldId);
					for (RelatedContent relatedContent : fieldContentList) {
						if (relatedContent.getName().toLowerCase().endsWith("docx")
								|| relatedContent.getName().toLowerCase().endsWith("doc")) {
							finalContentList.add(relatedContent);
						}
					}
				}

			}
			logger.info("finalContentList " + finalContentList.size());
			// A merge needs at least two documents; with one or none the method returns without
			// setting the variable.
			if (finalContentList.size() > 1) {
				List<Document> documentList = new ArrayList<Document>();
				for (RelatedContent relatedContent : finalContentList) {
					LoadOptions options = new LoadOptions();
					if (relatedContent.getName().toLowerCase().endsWith("docx")) {
						options.setLoadFormat(com.aspose.words.LoadFormat.DOCX);
					} else {
						options.setLoadFormat(com.aspose.words.LoadFormat.DOC);
					}
					// try-with-resources closes each stream after Aspose has read it; one
					// unreadable document aborts the whole merge.
					try (InputStream contentStream = streamProvider.getContentStream(relatedContent)) {
						Document doc = new Document(contentStream,
								options);
						documentList.add(doc);
					} catch (Exception e) {
						logger.error("Error loading document " + relatedContent.getId() + " stopping document merge", e);
						return;
					}
				}
				logger.info("documentList " + documentList.size());
				if (documentList.size() > 1) {
					Document firstDoc = documentList.get(0);
					for (int i = 1; i < documentList.size(); i++) {
						try {
							firstDoc.appendDocument(documentList.get(i),
									com.aspose.words.ImportFormatMode.KEEP_SOURCE_FORMATTING);
						} catch (Exception e) {
							logger.error("Error appending document, stopping merge", e);
							return;
						}
					}
					RelatedContent firstContent = finalContentList.get(0);
					String filename = firstContent.getName();
					// The output takes the first document's name, extension and save format, e.g.
					// "Contract.docx" becomes "Contract_merged.docx" in DOCX format even if later
					// inputs were .doc.
					String extension = filename.substring(filename.lastIndexOf("."));
					filename = filename.substring(0, filename.lastIndexOf("."));
					int saveFormat;
					if (firstContent.getName().toLowerCase().endsWith("docx")) {
						saveFormat = com.aspose.words.SaveFormat.DOCX;
					} else {
						saveFormat = com.aspose.words.SaveFormat.DOC;
					}
					logger.info("filename " + filename);
					SaveOptions saveOptions = SaveOptions.createSaveOptions(saveFormat);
					TemporaryFile tempFile = null;
					try {
						tempFile = new TemporaryFile();
						firstDoc.save(tempFile.getOutputStream(), saveOptions);
						// The merged content reuses the first document's field and mime type
						// together with the current process instance id.
						RelatedContent mergedContent = relatedContentService.createRelatedContent(null, filename + "_merged" + extension, (String) null,
								(String) null, null, execution.getProcessInstanceId(), firstContent.getField(), firstContent.getMimeType(),
								tempFile.getInputStream(), tempFile.getLength(), true);
						execution.setVariable(variable, mergedContent.getId());
					} catch (Exception e) {
						logger.error("Error creating merged document", e);
					} finally {
						// The temporary file is closed and removed whether or not storing
						// succeeded.
						if (tempFile != null) {
							tempFile.closeAndRemove();
						}
					}
				}
			}
		}
	}

}
