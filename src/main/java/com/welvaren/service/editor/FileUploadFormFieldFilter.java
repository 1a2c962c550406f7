/*
 * Decides whether a form field counts as a non-local upload. It returns true only when the type is
 * "upload" and the fileSource parameter does not carry the serviceId "local-file".
 */
package com.welvaren.service.editor;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.util.GenericCallback;

import java.util.Map;

public class FileUploadFormFieldFilter implements GenericCallback<Boolean, FormFieldRepresentation> {
    @Override
    public Boolean call(FormFieldRepresentation fieldRepresentation) {
        Boolean isUploadField = "upload".equals(fieldRepresentation.getType());
        Boolean isLocalFile = false;
        Object fileSource = fieldRepresentation.getParam("fileSource");
        if (fileSource != null) {
            // The cast is unchecked, so a fileSource that is not a Map throws ClassCastException.
            // For example, an "upload" field with serviceId "Local-File" gives false, and one with
            // no fileSource gives true.
            Map<String, String> fileSourceMap = (Map<String, String>) fileSource;
            String serviceId = fileSourceMap.get("serviceId");
            if ("local-file".equalsIgnoreCase(serviceId)) {
                isLocalFile = true;
            }
        }
        return isUploadField && !isLocalFile;
    }
}
