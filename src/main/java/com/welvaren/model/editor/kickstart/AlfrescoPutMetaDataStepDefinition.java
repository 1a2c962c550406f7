package com.welvaren.model.editor.kickstart;

/**
 * Writes process values into a document's metadata.
 */
public class AlfrescoPutMetaDataStepDefinition extends AlfrescoBaseMetadataStepDefinition {
}
