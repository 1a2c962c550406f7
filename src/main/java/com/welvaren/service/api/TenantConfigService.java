package com.welvaren.service.api;

import com.welvaren.domain.idm.TenantConfigProperty;

import java.util.List;

/**
 * Per-tenant configuration properties, and the settings read from them (a tenant's value wins over
 * the application setting of the same key, which wins over the default here).
 */
public interface TenantConfigService {

    /** Minimum password length when neither the tenant nor the application sets one. */
    Integer DEFAULT_PASSWORD_MIN_LENGTH = 8;

    /** Whether involved users may edit task forms when neither the tenant nor the application says. */
    Boolean INVOLVED_USERS_CAN_EDIT_FORMS_DEFAULT_VALUE = Boolean.FALSE;

    TenantConfigProperty getById(Long id);

    List<TenantConfigProperty> getPropertiesForTenant(Long tenantId);

    /**
     * The tenant's properties with the key, oldest first; an empty key gives all the tenant's
     * properties.
     */
    List<TenantConfigProperty> getPropertiesForTenantAndKey(Long tenantId, String propertyKey);

    void updateProperty(TenantConfigProperty property);

    void deleteProperty(TenantConfigProperty property);

    TenantConfigProperty createProperty(Long tenantId, String key, String value);

    void deleteAllPropertiesForTenant(Long tenantId);

    Integer getPasswordMinLength(Long tenantId);

    String getPasswordRegularExpression(Long tenantId);

    String getPasswordCriteriaMessage(Long tenantId);

    Boolean getInvolvedUsersCanEditForms(Long tenantId);

    String getGlobalDateFormat(Long tenantId);

}
