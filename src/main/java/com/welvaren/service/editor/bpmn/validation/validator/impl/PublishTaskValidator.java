/*
 * Checks the field extensions of a publish service task and returns the errors found, using codes
 * from the PublishErrorCodeProvider passed with each call. Errors for a missing account field and
 * a missing content source are gathered into a fresh list. When the task publishes as a user, the
 * findings of the SpecificUserValidator are added as well.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.welvaren.model.editor.validation.ValidationError;
import com.welvaren.service.editor.bpmn.validation.validator.ErrorBuilder;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PublishTaskValidator  {
  
  private UserElementInfo userElementInfo;
  private SpecificUserValidator specificUserValidator;
  private ErrorBuilder errorBuilder;
  
  public PublishTaskValidator(UserElementInfo userElementInfo, SpecificUserValidator specificUserValidator, ErrorBuilder errorBuilder) {
    this.userElementInfo = userElementInfo;
    this.specificUserValidator = specificUserValidator;
    this.errorBuilder = errorBuilder;    
  }
 
  /**
   * Fields are read in order, so if a field repeats, the last publishAsType or contentSource wins.
   * An account or contentContainer field counts as soon as its name appears, whatever its value.
   * For example, the fields account, publishAsType=user and contentSource=form yield the user
   * checks' errors plus the no-content error.
   */
  public List<ValidationError> validate(org.activiti.bpmn.model.Process process, ServiceTask serviceTask, PublishErrorCodeProvider publishErrorCodeProvider) {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    boolean accountPresent = false;
    boolean publishAsUser = false;
    boolean isProcessContentSource = false;
    boolean contentContainerPresent = false;
    
    if (CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions())) {
      for (FieldExtension extension : serviceTask.getFieldExtensions()) {
        if (StringUtils.equals("account", extension.getFieldName())) {
          accountPresent = true;
        }
        
        if (StringUtils.equals("publishAsType", extension.getFieldName())) {
          publishAsUser = "user".equals(extension.getStringValue());
        }
        
        if (StringUtils.equals("contentContainer", extension.getFieldName())) {
          contentContainerPresent = true;
        }
        
        if (StringUtils.equals("contentSource", extension.getFieldName())) {
          isProcessContentSource = "process".equals(extension.getStringValue());
        }
      }
    }
    
    if (!accountPresent) {
      errors.add(errorBuilder.buildError(publishErrorCodeProvider.getNoAccountErrorCode(), process, serviceTask));
    }
    
    if (publishAsUser) {
      errors.addAll(specificUserValidator.validate(userElementInfo, serviceTask, process, publishErrorCodeProvider));
    }
    
    // Content is satisfied either by a contentSource of exactly process or by any contentContainer
    // field.
    if (!isProcessContentSource && !contentContainerPresent) {
      errors.add(errorBuilder.buildError(publishErrorCodeProvider.getNoContentErrorCode(), process, serviceTask));
    }
    
    return errors;
  }


}
