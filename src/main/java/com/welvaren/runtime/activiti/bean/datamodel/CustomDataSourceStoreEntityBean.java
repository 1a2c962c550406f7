/*
 * Stores mapped attribute values as an entity through the optional custom data model service, then
 * records the returned key as a process variable when the mapping names one.
 */
package com.welvaren.runtime.activiti.bean.datamodel;

import com.welvaren.api.datamodel.AlfrescoCustomDataModelService;

import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CustomDataSourceStoreEntityBean extends BaseStoreEntityStrategy implements StoreEntityBeanStrategy {

    private static final Logger logger = LoggerFactory.getLogger(CustomDataSourceStoreEntityBean.class);

    /**
     * Not required, so the bean can start without a custom data source; storeBean then only logs
     * an error.
     */
    @Autowired(required = false)
    protected AlfrescoCustomDataModelService alfrescoCustomDataModelService;

    @Override
    public void storeBean(List<AttributeMappingWrapper> attributeDefinitionsAndValues, StorageContext storageContext, DelegateExecution execution) {
        if (alfrescoCustomDataModelService != null) {
            String variableName = storageContext.extractVariableName();

            // The entity is stored even when no variable name is mapped; only the process variable
            // is skipped in that case.
            String keyValue = alfrescoCustomDataModelService.storeEntity(attributeDefinitionsAndValues,
                    storageContext.getMatchingEntity(), storageContext.getDataModel());

            if (StringUtils.isNotEmpty(variableName)) {
                setStoredEntityVariable(variableName, keyValue, execution, storageContext.getMatchingEntity());
            }
        } else {
            // Logged rather than thrown, so the process goes on without anything being stored.
            logger.error("No custom data source is configured, while processing flow element " + execution.getCurrentActivityId());
        }
    }
}
