/*
 * Decides on each call whether rule expressions should be validated. If a TenantConfigService was
 * given and the current user has a tenant id, a stored tenant setting overrides the local flag.
 * Otherwise the flag from setValidateExpressions is returned, false unless set. With the
 * no-argument constructor, only that local flag counts.
 */
package com.welvaren.service.editor.decisiontable.validation;

import com.welvaren.domain.idm.TenantConfigProperty;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.TenantConfigService;

import java.util.List;

public class DecisionTableValidationConfig {

    protected boolean validateExpressions;
    protected TenantConfigService tenantConfigService;
    
    public DecisionTableValidationConfig() {

    }
    
    public DecisionTableValidationConfig(TenantConfigService tenantConfigService) {
        this.tenantConfigService = tenantConfigService;
    }

    public boolean getValidateExpressions() {
        
        if (tenantConfigService != null) {
            Long currentUserTenantId = SecurityUtils.getCurrentUserObject().getTenantId();
            if (currentUserTenantId != null) {
                List<TenantConfigProperty> properties = tenantConfigService.getPropertiesForTenantAndKey(SecurityUtils.getCurrentUserObject().getTenantId(), "validator.editor.dmn.expression");
                // An empty result falls back to the local flag. With several stored values the
                // last one wins, and Boolean.valueOf is true only for "true" in any letter case,
                // so ["true","no"] gives false.
                if (properties.size() > 0) {
                    TenantConfigProperty validateExpressionsProperty = properties.get(properties.size() - 1);
                    return Boolean.valueOf(validateExpressionsProperty.getPropertyValue());
                }
            }
        }
        
        return validateExpressions;
    }

    public void setValidateExpressions(boolean validateExpressions) {
        this.validateExpressions = validateExpressions;
    }

}
