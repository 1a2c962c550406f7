/*
 * Generates an audit-log PDF for a task or a whole process instance through AuditLogPdfService. It
 * stores the PDF as related content linked to the process instance, to the task when there is one,
 * and to the given field. Both public methods run in the activitiTransactionManager transaction
 * and share storePdf. storePdf builds the file name, saves the bytes and defers rendition
 * generation until that transaction commits.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.common.AuditLogPdfService;
import com.welvaren.service.runtime.ContentRenditionService;
import com.welvaren.service.runtime.RelatedContentService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Bean that can be used in BPMN to generate a PDF with the audit log of a process instance or task.
 * 
 */
@Component("auditLogBean")
public class AuditLogBean {

    @Autowired
    protected RelatedContentService relatedContentService;

    @Autowired
    protected AuditLogPdfService auditLogPdfService;
    
    @Autowired
    protected ContentRenditionService contentRenditionService;

    /**
     * FastDateFormat instances can be shared across threads, so one instance serves every call on
     * this singleton bean; hyphens in the time part keep colons out of the file name.
     */
    protected FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH-mm-ss");

    @Transactional("activitiTransactionManager")
    public void generateTaskPdf(DelegateTask task, String fileName, boolean appendTimeStamp, String fieldToStore) {
        byte[] data = auditLogPdfService.generateTaskAuditPdf(task.getId());
        storePdf(task.getProcessInstanceId(), task.getId(), fileName, appendTimeStamp, fieldToStore, data);
    }

    @Transactional("activitiTransactionManager")
    public void generateProcessInstancePdf(DelegateExecution execution, String fileName, boolean appendTimeStamp, String fieldToStore) {
        byte[] data = auditLogPdfService.generateProcessInstanceAuditPdf(execution.getProcessInstanceId());
        // Process-level PDFs pass a null task id, so the stored content is tied only to the
        // process instance.
        storePdf(execution.getProcessInstanceId(), null, fileName, appendTimeStamp, fieldToStore, data);
    }

    protected void storePdf(String processInstanceId, String taskId, String fileName, boolean appendTimeStamp, String fieldToStore, byte[] data) {
        // Example: fileName "Audit" with appendTimeStamp true gives "Audit - " plus the current
        // time as yyyy-MM-dd HH-mm-ss, then ".pdf"; with false it gives "Audit.pdf".
        String name = fileName;
        if (appendTimeStamp) {
            name = name + " - " + dateFormat.format(new Date());
        }
        name = name + ".pdf";

        InputStream inputStream = new ByteArrayInputStream(data);
        final RelatedContent relatedContent = relatedContentService.createRelatedContent(SecurityUtils.getCurrentUserObject(), name, (String)null, (String)null, taskId, processInstanceId, fieldToStore, "application/pdf",
                inputStream, (long) data.length);
        
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
        
        // Trigger process of content
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {

			// afterCommit runs only if the surrounding transaction commits, so no rendition job
			// starts for content that was rolled back; registerSynchronization needs active
			// synchronization, which the @Transactional callers provide.
			public void afterCommit() {
				// Kickoff async process for rendition generation
				contentRenditionService.asyncProcessContentAndQueueRendition(relatedContent.getId());	
			}
		});
        
        
    }
    
}
