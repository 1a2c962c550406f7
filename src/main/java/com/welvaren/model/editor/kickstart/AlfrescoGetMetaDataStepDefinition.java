package com.welvaren.model.editor.kickstart;

/**
 * Reads a document's metadata into process variables.
 */
public class AlfrescoGetMetaDataStepDefinition extends AlfrescoBaseMetadataStepDefinition {
}
