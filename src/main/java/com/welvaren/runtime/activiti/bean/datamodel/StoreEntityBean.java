/*
 * Runs as a process service task that saves one data model entity. execute loads a StorageContext
 * from the execution. It turns each attribute mapping into an AttributeMappingWrapper holding the
 * attribute definition and its evaluated value. It then hands that list to one store strategy,
 * chosen by the data model's data source type. Loading must come first, since both the attribute
 * build and the strategy choice read the data model and mapping elements from the context. A
 * failed load ends the task after logging, and an unsupported data source type logs and stores
 * nothing.
 */
package com.welvaren.runtime.activiti.bean.datamodel;

import com.welvaren.editor.constants.StencilConstants;
import com.welvaren.model.editor.datamodel.DataModelDefinitionRepresentation;
import com.welvaren.runtime.activiti.bean.datamodel.alfresco.AlfrescoDataSourceStoreEntityBean;
import com.welvaren.runtime.activiti.bean.datamodel.attribute.AttributeMappingWrapperBuilder;

import java.util.List;

import org.activiti.engine.ActivitiIllegalArgumentException;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bean implementation for saving changes to a data model entity. It currently supports a number of implementation strategies.
 *
 * Example:
 *
 * <serviceTask id="servicetask1" name="Store Person Entity" activiti:async="true" activiti:class="com.welvaren.runtime.activiti.bean.datamodel.StoreEntityBean" >
 *          <extensionElements>
 *              <activiti:field name="saveType">
 *                   <activiti:string><![CDATA[suspendedProcess]]></activiti:string>
 *               </activiti:field>
 *              <activiti:field name="dataModelId">
 *                  <activiti:string><![CDATA[1000]]></activiti:string>
 *              </activiti:field>
 *              <activiti:field name="entityMappingInfo">
 *                  <activiti:expression><![CDATA[${dm1AllAttrsMapping}]]></activiti:expression>
 *              </activiti:field>
 *              <activiti:field name="persistenceActionInfo">
 *                  <activiti:expression><![CDATA[${dataModelPersistenceAction}]]></activiti:expression>
 *              </activiti:field>
 *          </extensionElements>
 * </serviceTask>
 *
 */

@Component("activiti_storeEntityDelegate")
public class StoreEntityBean implements JavaDelegate, StencilConstants {

    private static final Logger logger = LoggerFactory.getLogger(StoreEntityBean.class);

    @Autowired
    private AttributeMappingWrapperBuilder attributeMappingWrapperBuilder;

    @Autowired
    private StorageContextLoader storageContextLoader;

    @Autowired
    private DatabaseStoreEntityBean databaseStoreEntityBean;

    @Autowired
    private AlfrescoDataSourceStoreEntityBean alfrescoDataSourceStoreEntityBean;

    @Autowired
    private CustomDataSourceStoreEntityBean customDataSourceStoreEntityBean;

    /**
     * Only an ActivitiIllegalArgumentException from loading the context is caught here; exceptions
     * from building the attribute list or from the chosen strategy propagate to the engine.
     */
    @Override
    public void execute(DelegateExecution execution) {
        StorageContext storageContext;
        try {
            storageContext = storageContextLoader.load(execution);
        } catch (ActivitiIllegalArgumentException e) {
            logger.error(e.getMessage());
            // Returning here skips attribute evaluation and storage, so the task completes without
            // storing anything and without failing the process.
            return;
        }
        // Attribute values are evaluated before the strategy is chosen, so an unknown attribute
        // name or an unmapped required attribute throws even when the data source type turns out
        // to be unsupported.
        List<AttributeMappingWrapper> attributeDefinitionsAndValues = attributeMappingWrapperBuilder.build(storageContext, execution);
        StoreEntityBeanStrategy strategy = selectStrategy(storageContext.getDataModel(), execution);
        if (strategy != null) {
            strategy.storeBean(attributeDefinitionsAndValues, storageContext, execution);
        }
    }

    /**
     * Checks database, then Alfresco, then custom, in that order, so the first matching type wins;
     * a null result means unsupported, and execute then skips storage.
     */
    StoreEntityBeanStrategy selectStrategy(DataModelDefinitionRepresentation dataModel, DelegateExecution execution) {
        StoreEntityBeanStrategy strategy = null;
        if (dataModel.isDatabaseDataSource()) {
            strategy = databaseStoreEntityBean;
        } else if (dataModel.isAlfrescoDataSource()) {
            strategy = alfrescoDataSourceStoreEntityBean;
        } else if (dataModel.isCustomDataSource()) {
            strategy = customDataSourceStoreEntityBean;
        } else {
            logger.error("Data model " + dataModel.getName() + " uses unsupported data source type " + dataModel.getDataSourceType()
                    + " found for flow element " + execution.getCurrentActivityId());
        }
        return strategy;
    }

}
