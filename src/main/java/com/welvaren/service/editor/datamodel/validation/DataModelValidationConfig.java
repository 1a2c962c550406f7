/*
 * Holds the two lookup services that validators use to confirm that a model's referenced source
 * exists; both should be set before validating a model of the matching source kind.
 */
package com.welvaren.service.editor.datamodel.validation;

import com.welvaren.service.api.AlfrescoEndpointService;
import com.welvaren.service.api.DataSourceService;

public class DataModelValidationConfig {

	/**
	 * Read by DataSourceValidator to load a data source by id.
	 */
	protected DataSourceService dataSourceService;
	/**
	 * Read by RepositorySourceValidator to look up an active repository by id and tenant.
	 */
	protected AlfrescoEndpointService repositorySourceService;
	
	public void setDataSourceService(DataSourceService dataSourceService) {
		this.dataSourceService = dataSourceService;
	}
	
	public DataSourceService getDataSourceService() {
		return dataSourceService;
	}
	
	public void setRepositorySourceService(AlfrescoEndpointService repositorySourceService) {
		this.repositorySourceService = repositorySourceService;
	}
	
	public AlfrescoEndpointService getRepositorySourceService() {
		return repositorySourceService;
	}
	
}
