package com.welvaren.conf;

import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.DataSourceService;
import com.welvaren.service.editor.datamodel.validation.DataModelValidationConfig;
import com.welvaren.service.editor.datamodel.validation.DataModelValidator;
import com.welvaren.service.editor.datamodel.validation.DataModelValidatorFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The data model validator the data model service uses: the default rule set over the data source
 * and repository source services.
 */
@Configuration
public class DataModelValidatorConfiguration {

    @Bean
    public DataModelValidator dataModelValidator(DataSourceService dataSourceService, AlfrescoEndpointService alfrescoEndpointService) {
        DataModelValidationConfig config = new DataModelValidationConfig();
        config.setDataSourceService(dataSourceService);
        config.setRepositorySourceService(alfrescoEndpointService);
        return new DataModelValidatorFactory().createDataModelValidator(config);
    }
}
