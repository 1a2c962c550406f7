/*
 * Turns an email step into an Activiti ServiceTask of type "mail" whose field extensions hold to,
 * from, subject and text. The recipient decides how the to field is built. A single user or user
 * form field gives one address, multiple users and fields give a comma-separated list, and any
 * other recipient means the process initiator, for which markInitiatorUsed also marks a start
 * event. Recipient metadata is then written as extension elements by fillAssigneeInfo or
 * fillCandidateUsers. createProcessArtifact builds the task and registers it with addFlowElement.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.kickstart.EmailStepDefinition;
import com.welvaren.model.editor.kickstart.EmailStepMultiUserRecipient;
import com.welvaren.model.editor.kickstart.EmailStepRecipient;
import com.welvaren.model.editor.kickstart.EmailStepSingleUserRecipient;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.idm.UserRepresentation;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class EmailStepDefinitionConverter extends BaseStepDefinitionConverter<EmailStepDefinition, ServiceTask> {
  
  /**
   * Spring environment, read for the admin.email sender property.
   */
  @Inject
  protected Environment env;
  
  @Override
  public Class<? extends StepDefinition> getHandledClass() {
    return EmailStepDefinition.class;
  }
  
  @Override
  protected ServiceTask createProcessArtifact(EmailStepDefinition stepDefinition, KickstartModelConversion conversion, FlowCondition sequenceFlowCondition) {
    ServiceTask mailTask = createEmailTask(stepDefinition, conversion);
    addFlowElement(conversion, mailTask, true, sequenceFlowCondition);
    return mailTask;
  }
  
  protected ServiceTask createEmailTask(EmailStepDefinition emailStepDefinition, KickstartModelConversion conversion) {
    
    ServiceTask mailTask = new ServiceTask();
    mailTask.setId(emailStepDefinition.getId());
    mailTask.setName(emailStepDefinition.getName());
    mailTask.setDocumentation(emailStepDefinition.getDescription());
    // The "mail" type is what makes the Activiti engine treat this ServiceTask as a mail task.
    mailTask.setType("mail");
    
    EmailStepRecipient recipient = emailStepDefinition.getRecipient();
    // Single is checked first, then multi; a recipient that is neither is treated as the process
    // initiator.
    if (recipient.isSingleUserRecipient()) {
      EmailStepSingleUserRecipient singleUserRecipient = recipient.asSingleUserRecipient();
      
      if (singleUserRecipient.getUser() != null) {
        // A user id takes precedence over a literal email. Id 42 gives
        // ${emailBean.getEmailByUserId(42, execution)}, while a bare email is stored as a plain
        // string, not an expression. A user with neither gets no to field here.
        if (singleUserRecipient.getUser().getId() != null) {
          addMailElement("to", "${emailBean.getEmailByUserId(" + singleUserRecipient.getUser().getId() + ", execution)}", 
              true, mailTask);
          
        } else if (singleUserRecipient.getUser().getEmail() != null) {
          addMailElement("to", singleUserRecipient.getUser().getEmail(), false, mailTask);
        }
        
      } else if (singleUserRecipient.getUserField() != null && singleUserRecipient.getUserField().getId() != null) {
        // The form field id is quoted and escaped inside an emailBean.getEmail expression, so an
        // id containing a quote still gives a well-formed literal.
        addMailElement("to", "${emailBean.getEmail('" + escapeStringLiteral(singleUserRecipient.getUserField().getId()) + "', execution)}", true, mailTask);
      }
      
      // Metadata is written whichever to branch was taken.
      fillAssigneeInfo(singleUserRecipient, mailTask);
      
    } else if (recipient.isMultiUserRecipient()) {
      EmailStepMultiUserRecipient multiUserRecipient = recipient.asMultiUserRecipient();
      // Users and user fields share one builder. Each user adds an id expression or else its
      // literal email, and each field adds an emailBean.getEmail expression. Users with neither id
      // nor email are skipped, and commas go only between entries.
      StringBuilder emailBuilder = new StringBuilder();
      if (CollectionUtils.isNotEmpty(multiUserRecipient.getUsers())) {
        for (UserRepresentation user : multiUserRecipient.getUsers()) {
          if (user.getId() != null || user.getEmail() != null) {
            if (emailBuilder.length() > 0) {
              emailBuilder.append(",");
            }
            if (user.getId() != null) {
              emailBuilder.append("${emailBean.getEmailByUserId(" + user.getId() + ", execution)}");
            } else if (user.getEmail() != null) {
              emailBuilder.append(user.getEmail());
            }
          }
        }
      }
      
      if (CollectionUtils.isNotEmpty(multiUserRecipient.getUserFields())) {
        for (FormFieldRepresentation field : multiUserRecipient.getUserFields()) {
          if (field.getId() != null) {
            if (emailBuilder.length() > 0) {
              emailBuilder.append(",");
            }
            emailBuilder.append("${emailBean.getEmail('" + escapeStringLiteral(field.getId()) + "', execution)}");
          }
        }
      }
      
      // The combined list is always stored as an expression, literal addresses included; with no
      // usable users or fields, the to field is an empty expression.
      addMailElement("to", emailBuilder.toString(), true, mailTask);
      
      fillCandidateUsers(multiUserRecipient, mailTask);
    
    } else {
      // markInitiatorUsed sets "initiator" on a start event without event definitions, and the
      // mail-to-initiator extension records that this choice was made.
      addMailElement("to", "${emailBean.getProcessInitiator(execution)}", true, mailTask);
      markInitiatorUsed(conversion);
      addExtensionElement("mail-to-initiator", "true", mailTask);
    }
    
    // The sender comes from the admin.email property, with a fixed fallback, and is stored as a
    // plain string; subject and text are stored as expressions.
    addMailElement("from", env.getProperty("admin.email", "admin@mailer.example"), false, mailTask);
    addMailElement("subject", emailStepDefinition.getSubject(), true, mailTask);
    addMailElement("text", emailStepDefinition.getEmailText(), true, mailTask);
    
    return mailTask;
  }
  
  private static String escapeStringLiteral(String value) {
    // Same escaping as the email expressions need: backslashes first, then quotes, so it's becomes
    // it\'s without doubling the added backslash.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
  
  /**
   * The expression flag chooses between setExpression and setStringValue; the value is passed on
   * as is, null included.
   */
  protected void addMailElement(String name, String value, boolean expression, ServiceTask mailTask) {
    FieldExtension fieldExtension = new FieldExtension();
    fieldExtension.setFieldName(name);
    if (expression) {
      fieldExtension.setExpression(value);
    } else {
      fieldExtension.setStringValue(value);
    }
    mailTask.getFieldExtensions().add(fieldExtension);
  }
  
  /**
   * Only the first StartEvent with no event definitions gets the initiator attribute; if there is
   * none, nothing changes.
   */
  protected void markInitiatorUsed(KickstartModelConversion conversion) {
    for (FlowElement flowElement : conversion.getProcess().getFlowElements()) {
      if (flowElement instanceof StartEvent) {
        StartEvent startEvent = (StartEvent) flowElement;
        if (startEvent.getEventDefinitions().size() == 0) {
          startEvent.setInitiator("initiator");
          break;
        }
      }
    }
  }
  
  /**
   * Mirrors the to branches of createEmailTask. A user with an id writes the id, email, first
   * name, last name and external id; a user with only an email writes that email. Failing both, a
   * user field with an id writes its id and name.
   */
  protected void fillAssigneeInfo(EmailStepSingleUserRecipient emailStepSingleUserRecipient, Task task) {
    UserRepresentation recipientNode = emailStepSingleUserRecipient.getUser();
    FormFieldRepresentation recipientFieldNode = emailStepSingleUserRecipient.getUserField();
    if (recipientNode != null) {
      Long userId = recipientNode.getId();
      String emailNode = recipientNode.getEmail();
      if (userId != null) {
        addExtensionElement("activiti-idm-recipient", String.valueOf(true), task);
        addExtensionElement("recipient-info-id", String.valueOf(userId), task);
        addExtensionElement("recipient-info-email", emailNode, task);
        
        addExtensionElement("recipient-info-firstname", recipientNode.getFirstName(), task);
        addExtensionElement("recipient-info-lastname", recipientNode.getLastName(), task);
        addExtensionElement("recipient-info-externalid", recipientNode.getExternalId(), task);
        
      } else if (emailNode != null) {
        addExtensionElement("activiti-recipient-email", emailNode, task);
        addExtensionElement("activiti-idm-recipient", String.valueOf(true), task);
      }
      
    } else if (recipientFieldNode != null) {
      String idNode = recipientFieldNode.getId();
      if (idNode != null) {
        addExtensionElement("activiti-idm-recipient-field", idNode, task);
        addExtensionElement("recipient-field-info-name", recipientFieldNode.getName(), task);
      }
    }
  }
  
  protected void fillCandidateUsers(EmailStepMultiUserRecipient emailStepMultiUserRecipient, Task task) {
    List<UserRepresentation> candidateUsers = emailStepMultiUserRecipient.getUsers();
    // Users with an id add that id to activiti-user-recipients-ids plus extensions suffixed with
    // the id. Users without an id but with a non-empty email go to
    // activiti-user-recipients-emails. For example, ids 7 and 9 give "7,9" plus
    // recipient-info-email-7 and recipient-info-email-9. Null entries are skipped.
    if (candidateUsers != null && candidateUsers.size() > 0) {
      List<String> emails = new ArrayList<String>();
      List<Long> userIds = new ArrayList<Long>();
      for (UserRepresentation userRep : candidateUsers) {
        if (userRep != null) {
          Long idNode = userRep.getId();
          String email = userRep.getEmail();
          if (idNode != null) {
            userIds.add(idNode);
            
            addExtensionElement("recipient-info-email-" + idNode, email, task);
            addExtensionElement("recipient-info-firstname-" + idNode, userRep.getFirstName(), task);
            addExtensionElement("recipient-info-lastname-" + idNode, userRep.getLastName(), task);
            addExtensionElement("recipient-info-externalid-" + idNode, userRep.getExternalId(), task);
            
          } else if (StringUtils.isNotEmpty(email)) {
            emails.add(email);
          }
        }
      }
      
      // The joined summaries are written only when their lists are non-empty.
      if (userIds.size() > 0) {
        addExtensionElement("activiti-user-recipients-ids", StringUtils.join(userIds, ","), task);
      }
      
      if (emails.size() > 0) {
        addExtensionElement("activiti-user-recipients-emails", StringUtils.join(emails, ","), task);
      }
    }
    
    List<FormFieldRepresentation> candidateUserFieldsNode = emailStepMultiUserRecipient.getUserFields();
    // Null or empty field ids are skipped; the rest are joined with commas into
    // activiti-field-recipients-ids, and each also gets a name extension keyed by its id.
    if (candidateUserFieldsNode != null && candidateUserFieldsNode.size() > 0) {
      List<String> fieldIds = new ArrayList<String>();
      for (FormFieldRepresentation fieldNode : candidateUserFieldsNode) {
        String id = fieldNode.getId();
        if (id != null && !StringUtils.isEmpty(id)) {
          fieldIds.add(id);
          
          addExtensionElement("recipient-field-info-name-" + id, fieldNode.getName(), task);
        }
      }
      
      if (fieldIds.size() > 0) {
        addExtensionElement("activiti-field-recipients-ids", StringUtils.join(fieldIds, ","), task);
      }
    }
  }
}
