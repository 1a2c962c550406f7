package com.welvaren.service.editor;

/**
 * Common base of the services that manage stored models and templates for the REST layer
 * (data models, stencil sets, document and email templates).
 */
public abstract class BaseAlfrescoModelService {

}
