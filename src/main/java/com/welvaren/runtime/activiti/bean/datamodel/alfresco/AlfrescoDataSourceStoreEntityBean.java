/*
 * Stores entity data in an Alfresco repository on behalf of a user. storeBean first picks a
 * UserIdRetriever for the execution and resolves a user id. It then passes the attribute values,
 * the context's matching entity and data model, and that id to the repository data model service.
 * When the service returns a node reference and the context names a variable, the reference is
 * written back to the process through the inherited setStoredEntityVariable.
 */
package com.welvaren.runtime.activiti.bean.datamodel.alfresco;

import com.welvaren.editor.json.converter.user.AlfrescoActionUserElementInfo;
import com.welvaren.runtime.activiti.bean.datamodel.AttributeMappingWrapper;
import com.welvaren.runtime.activiti.bean.datamodel.BaseStoreEntityStrategy;
import com.welvaren.runtime.activiti.bean.datamodel.StorageContext;
import com.welvaren.runtime.activiti.bean.datamodel.StoreEntityBeanStrategy;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetriever;
import com.welvaren.runtime.activiti.bean.userlookup.UserIdRetrieverSelector;
import com.welvaren.service.runtime.AlfrescoRepositoryDataModelService;

import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation of store entity bean for when the data model is connected to the Alfresco data source.
 *
 */
@Component
public class AlfrescoDataSourceStoreEntityBean extends BaseStoreEntityStrategy implements StoreEntityBeanStrategy {

    private final AlfrescoRepositoryDataModelService alfrescoRepositoryDataModelService;
    private final UserIdRetrieverSelector userIdRetrieverSelector;
    /**
     * Created once per bean instance and passed to each user id lookup; as a singleton Spring
     * component, this one instance serves every execution.
     */
    private AlfrescoActionUserElementInfo userElementInfo = new AlfrescoActionUserElementInfo();

    @Autowired
    public AlfrescoDataSourceStoreEntityBean(@Qualifier("activiti_alfrescoRepoDataModelService") AlfrescoRepositoryDataModelService alfrescoRepositoryDataModelService,
                                             UserIdRetrieverSelector userIdRetrieverSelector) {
        this.alfrescoRepositoryDataModelService = alfrescoRepositoryDataModelService;
        this.userIdRetrieverSelector = userIdRetrieverSelector;
    }

    @Override
    public void storeBean(List<AttributeMappingWrapper> attributeDefinitionsAndValues, StorageContext storageContext, DelegateExecution execution) {
        // resolve the id of the user on whose behalf the entity is stored
        Long userId = userIdRetrieverSelector.selectUserIdRetriever(execution).retrieveUserId(execution, userElementInfo);
        // The user id is resolved before anything is stored, so a failing lookup stops the store.
        storeEntity(attributeDefinitionsAndValues, storageContext, execution, userId);
    }

    private void storeEntity(List<AttributeMappingWrapper> attributeDefinitionsAndValues, StorageContext storageContext, DelegateExecution execution, Long userId) {
        String variableName = storageContext.extractVariableName();
        String nodeRef = alfrescoRepositoryDataModelService.storeEntity(attributeDefinitionsAndValues, storageContext.getMatchingEntity(), storageContext.getDataModel(), userId);
        // Both conditions must hold: a null or empty variable name from the context, or a null
        // node reference from the service, leaves the process variables unchanged.
        if (StringUtils.isNotEmpty(variableName) && nodeRef != null) {
            setStoredEntityVariable(variableName,
                                            nodeRef,
                                            execution,
                                            storageContext.getMatchingEntity());
        }
    }

    /**
     * Returns the retriever chosen by the selector without resolving a user id, using the same
     * lookup storeBean performs inline.
     */
    UserIdRetriever selectUserIdRetriever(DelegateExecution execution) {
        return userIdRetrieverSelector.selectUserIdRetriever(execution);
    }
}
