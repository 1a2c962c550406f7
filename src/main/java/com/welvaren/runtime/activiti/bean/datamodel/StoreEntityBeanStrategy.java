package com.welvaren.runtime.activiti.bean.datamodel;

import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;

/**
 * An interface specifying the method to call to save a data model.
 *
 */
public interface StoreEntityBeanStrategy {

    /**
     * Method to store entity data
     * @param attributeDefinitionsAndValues attribute information for the entity attribute
     * @param storageContext information about the storage operation
     * @param execution delegation execution information
     */
    void storeBean(List<AttributeMappingWrapper> attributeDefinitionsAndValues,
                   StorageContext storageContext, DelegateExecution execution);

}
