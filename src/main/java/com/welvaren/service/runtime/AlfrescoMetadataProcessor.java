/*
 * Builds process variables from a related document's metadata. For each configured column it reads
 * the named file property from the metadata that RelatedContentProcessor returns. The value is
 * converted to the column's property type and stored under the column's process variable id.
 * convertValue is the single conversion point and hands off to VariableConverter.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.util.VariableConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AlfrescoMetadataProcessor extends MetadataProcessor {
	
	public static final String FILE_PROPERTY_NAME = "fileProperty";
	public static final String PROPERTY_TYPE = "propertyType";
	public static final String PROCESS_VARIABLE = "processVariable";
	public static final String FORM_FIELD = "formField";

	@Autowired
	RelatedContentProcessor relatedContentProcessor;

	@Override
	public Map<String, Object> execute(Long userId, RelatedContent content,
			List<MetaPropertyRepresentation> metaDataColumnDefinitions) {

		Map<String, Object> result = new HashMap<>();
		// A null definition list yields an empty map without fetching any metadata.
		if (metaDataColumnDefinitions != null) {
			Map<String, Object> documentProperties = relatedContentProcessor
					.getContentMetadata(userId, content);

			// map each configured file property onto its process variable
			for (MetaPropertyRepresentation metaPropertyRepresentation : metaDataColumnDefinitions) {
				
				String fileProperty = metaPropertyRepresentation.getFileProperty();
				String publicationName = metaPropertyRepresentation.getProcessVariable().getId();

				// Columns without a process variable id are skipped. When two columns share an id,
				// the later one overwrites the earlier in the result.
				if (publicationName != null && !publicationName.isEmpty()) {

					// A file property absent from the metadata gives null, which still goes
					// through conversion and is stored under the variable id.
					Object foundValue = documentProperties.get(fileProperty);
					String expectedTypeName = metaPropertyRepresentation.getPropertyType();

					foundValue = convertValue(foundValue, expectedTypeName);
					result.put(publicationName, foundValue);
				}
			}
		}

		return result;
	}

	public Object convertValue(Object foundValue, String expectedTypeName) {
		return VariableConverter.convertValue(foundValue, expectedTypeName);
	}

}
