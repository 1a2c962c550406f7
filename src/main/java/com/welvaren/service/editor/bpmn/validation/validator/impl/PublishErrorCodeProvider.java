/*
 * Supplies the codes reported when a publish task lacks an account or a content source, beyond the
 * inherited user codes.
 */
package com.welvaren.service.editor.bpmn.validation.validator.impl;

import com.welvaren.runtime.activiti.bean.userlookup.SpecificUserErrorCodeProvider;
import com.welvaren.service.common.ErrorCodes;

public interface PublishErrorCodeProvider extends SpecificUserErrorCodeProvider {

  ErrorCodes getNoAccountErrorCode();
  
  ErrorCodes getNoContentErrorCode();
}
