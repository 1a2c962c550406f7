/*
 * Reads, writes and resolves per-tenant configuration properties stored through a repository, and
 * uses them for password and display settings. The typed getters look up the tenant's rows for one
 * key and take the last row returned. When the tenant value is missing or empty, they fall back to
 * the Spring Environment property of the same key, and then to a fixed default.
 * isUserPasswordValid combines the minimum-length and regular-expression lookups into one check.
 * Writes stamp timestamps on the entity before saving it.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.TenantConfigProperty;
import com.welvaren.repository.idm.TenantConfigPropertyRepository;
import com.welvaren.service.api.TenantConfigService;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class TenantConfigServiceImpl implements TenantConfigService {

    @Autowired
    private Environment env;


    @Autowired
    protected TenantConfigPropertyRepository tenantConfigPropertyRepository;

    @Override
    public TenantConfigProperty getById(Long id) {
        // Returns null rather than an empty Optional when no row has this id.
        return tenantConfigPropertyRepository.findById(id).orElse(null);
    }
    
    @Override
    public List<TenantConfigProperty> getPropertiesForTenant(Long tenantId) {
        return tenantConfigPropertyRepository.findByTenantId(tenantId);
    }
    
    @Override
    public List<TenantConfigProperty> getPropertiesForTenantAndKey(Long tenantId, String propertyKey) {
        //If the property is empty it means we need to retrieve all the properties assigned to the tenant
        if(StringUtils.isEmpty(propertyKey)){
            return tenantConfigPropertyRepository.findByTenantId(tenantId);
        }
        // Otherwise only rows for this key are returned, and several may come back; the getters
        // below use the last one.
        return tenantConfigPropertyRepository.findByTenantIdAndKey(tenantId, propertyKey);
    }

    @Override
    public void updateProperty(TenantConfigProperty property) {
        // Stamps the update time on the passed entity before saving, so the caller's object also
        // carries the new time.
        property.setLastUpdated(new Date());
        tenantConfigPropertyRepository.save(property);
    }

    @Override
    public void deleteProperty(TenantConfigProperty property) {
        // Only the deletion time changes here; the key and value are left as they are.
        property.setDeleted(new Date());
        
        // Soft delete: the property is kept and only marked as deleted
        tenantConfigPropertyRepository.save(property);
    }

    @Override
    public TenantConfigProperty createProperty(Long tenantId,String key, String value) {
        TenantConfigProperty property = new TenantConfigProperty();
        property.setCreated(new Date());
        // Uses the creation time as the first update time, so a new row has both set to the same
        // moment.
        property.setLastUpdated(property.getCreated());
        property.setPropertyValue(value);
        property.setPropertyKey(key);
        property.setTenantId(tenantId);
        // Returns the saved entity, which is the one to use afterwards, since a repository save
        // may return a different instance from the one passed in.
        return tenantConfigPropertyRepository.save(property);

    }

    @Override
    public void deleteAllPropertiesForTenant(Long tenantId) {
        // Removes all rows for the tenant outright, unlike deleteProperty, which only marks one
        // row.
        tenantConfigPropertyRepository.deleteByTenantId(tenantId);
    }
      
    
    @Override
    public Integer getPasswordMinLength(Long tenantId) {
        
        try {
            // A null or non-positive tenant id skips the table and goes straight to the
            // environment default.
            if (tenantId != null && tenantId > 0) {

                List<TenantConfigProperty> properties = this.getPropertiesForTenantAndKey(tenantId, "security.password.constraints.min-length");
                if (properties.size() > 0) {
                    // When several rows share the key, the last one in the returned order wins.
                    TenantConfigProperty passwordMinValueProperty = properties.get(properties.size() - 1);
                    if (!StringUtils.isEmpty(passwordMinValueProperty.getPropertyValue())) {
                        // A non-numeric value such as "abc" throws NumberFormatException. The
                        // catch below turns that into the fixed default instead of trying the
                        // environment value.
                        return Integer.parseInt(passwordMinValueProperty.getPropertyValue());
                    }
                }
            }
            //If we get here then the tenant specific property is empty and therefore has not been set, 
            //we get the default value defined in the properties file or the constant if it also returns and empty value.
            String defaultPasswordMinValueProperty = this.env.getProperty("security.password.constraints.min-length");
            
            // An environment value that is missing (null) or empty falls through to the constant.
            if(StringUtils.isNotEmpty(defaultPasswordMinValueProperty)){
                return Integer.parseInt(defaultPasswordMinValueProperty);
            }else{
                return TenantConfigService.DEFAULT_PASSWORD_MIN_LENGTH;
            }
            
        } catch (NumberFormatException nfe) {
            // Covers bad numbers from either the tenant row or the environment.
            return TenantConfigService.DEFAULT_PASSWORD_MIN_LENGTH;
        }
    }

    @Override
    public String getPasswordRegularExpression(Long tenantId) {
        // Unlike getPasswordMinLength, this reads the row value through the shared helper and does
        // not check it; the string is only compiled later, in isUserPasswordValid.
        String passwordRegExpPropertyValue = getPropertyFromTenantConfigurationTable(tenantId, "security.password.constraints.reg-exp");

        if (StringUtils.isEmpty(passwordRegExpPropertyValue)) {
            // An empty tenant value falls back to the environment; the result can still be null
            // when neither source sets it.
            passwordRegExpPropertyValue = this.env.getProperty("security.password.constraints.reg-exp");
        }
        return passwordRegExpPropertyValue;
    }

    /**
     * Returns the value of the last row for the key, or null when the tenant id is null or not
     * positive or no row exists; an empty value is returned as is.
     */
    private String getPropertyFromTenantConfigurationTable(Long tenantId, String propertyToRetrieve){
        String propertyValue = null;
        if (tenantId != null && tenantId > 0) {
            List<TenantConfigProperty> properties = this.getPropertiesForTenantAndKey(tenantId, propertyToRetrieve);
            if (properties.size() > 0) {
                TenantConfigProperty extractedProperty= properties.get(properties.size() - 1);
                propertyValue = extractedProperty.getPropertyValue();
            }
        }
        return propertyValue;
    }
    
    @Override
    public String getPasswordCriteriaMessage(Long tenantId) {
        String passwordRegExpPropertyValue = getPropertyFromTenantConfigurationTable(tenantId, "security.password.constraints.reg-exp.explain-message");

        // Only null triggers the fallback here, so a tenant row with an empty message returns the
        // empty string rather than the environment message.
        if (passwordRegExpPropertyValue == null) {
            passwordRegExpPropertyValue = this.env.getProperty("security.password.constraints.reg-exp.explain-message");
        }
        return passwordRegExpPropertyValue;
    }
    
    @Override
    public Boolean getInvolvedUsersCanEditForms(Long tenantId) {
        
        try {
            if (tenantId != null && tenantId > 0) {

                List<TenantConfigProperty> properties = this.getPropertiesForTenantAndKey(tenantId, "involved-users.can-edit-forms");
                if (properties.size() > 0) {
                    TenantConfigProperty involvedUsersCanEditFormsProperty = properties.get(properties.size() - 1);
                    if (!StringUtils.isEmpty(involvedUsersCanEditFormsProperty.getPropertyValue())) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case; any
                        // other non-empty value, such as "yes", yields false.
                        return Boolean.parseBoolean(involvedUsersCanEditFormsProperty.getPropertyValue());
                    }
                }
            }
            //If we get here then the tenant specific property is empty and therefore has not been set, 
            //we get the default value defined in the properties file or the constant if it also returns and empty value.
            String defaultInvolvedUsersCanEditFormsProperty = env.getProperty("involved-users.can-edit-forms");
            
            if(StringUtils.isNotEmpty(defaultInvolvedUsersCanEditFormsProperty)){
                return Boolean.parseBoolean(defaultInvolvedUsersCanEditFormsProperty);
            }else{
                // The same default is also returned from the catch below, which covers any
                // exception from the lookup.
                return INVOLVED_USERS_CAN_EDIT_FORMS_DEFAULT_VALUE;
            }
            
        } catch (Exception ex) {
            return INVOLVED_USERS_CAN_EDIT_FORMS_DEFAULT_VALUE;
        }
    }
        
    @Override
    public String getGlobalDateFormat(Long tenantId) {
        
        try {
            if (tenantId != null && tenantId > 0) {

                List<TenantConfigProperty> properties = this.getPropertiesForTenantAndKey(tenantId, "global-date-format");
                if (properties.size() > 0) {
                    TenantConfigProperty globalDateFormatProperty = properties.get(properties.size() - 1);
                    // The stored format string is returned unchecked; only an empty value sends
                    // the lookup on to the environment.
                    if (StringUtils.isNotEmpty(globalDateFormatProperty.getPropertyValue())) {
                        return globalDateFormatProperty.getPropertyValue();
                    }
                }
            }
            //If we get here then the tenant specific property is empty and therefore has not been set, 
            //we get the default value defined in the properties file or the constant if it also returns and empty value.
            String defaultGlobalDateFormatProperty = env.getProperty("global-date-format");
            
            if(StringUtils.isNotEmpty(defaultGlobalDateFormatProperty)){
                return defaultGlobalDateFormatProperty;
            }else{
                // The same fixed default is used when the lookup throws.
                return "D-M-YYYY";
            }
            
        } catch (Exception ex) {
            return "D-M-YYYY";
        }
    }

    /**
     * Checks the length first, then the whole password against the tenant's regular expression;
     * with no expression configured, any password that meets the length passes. Example: with min
     * length 8 and expression "[a-z]+", "abc" fails on length, "abcdefgh" passes, and "abcdefg1"
     * fails because matches() must cover the whole string.
     */
    public boolean isUserPasswordValid(Long tenantId, String password) {

        boolean isValid = true;

        int minLengthPassword = this.getPasswordMinLength(tenantId);
        if (password.length() < minLengthPassword) {
            return false;
        }

        String regExp = getPasswordRegularExpression(tenantId);
        if (!StringUtils.isEmpty(regExp)) {
            // The expression is compiled on each call; an invalid stored expression throws
            // PatternSyntaxException to the caller.
            Pattern passwordPattern = Pattern.compile(regExp);
            Matcher matcher = passwordPattern.matcher(password);
            isValid = matcher.matches();
        }
        return isValid;
    }
	
}
