package com.welvaren.model.component;

import org.springframework.stereotype.Component;

/**
 * Maps a MIME type to a simple content type that a client can show with one icon: "image",
 * "pdf", "word", "excel", "powerpoint", "text", or "content" for anything else.
 */
@Component
public class SimpleContentTypeMapper {

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_WORD = "word";
    public static final String TYPE_EXCEL = "excel";
    public static final String TYPE_POWERPOINT = "powerpoint";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_CONTENT = "content";

    /**
     * Returns the simple type for the MIME type (parameters such as "; charset=UTF-8" and case are
     * ignored). A null or unknown MIME type gives "content".
     */
    public String getSimpleType(String mimeType) {
        if (mimeType == null) {
            return TYPE_CONTENT;
        }
        String type = mimeType.toLowerCase();
        int parameterStart = type.indexOf(';');
        if (parameterStart >= 0) {
            type = type.substring(0, parameterStart);
        }
        type = type.trim();

        if (type.startsWith("image/")) {
            return TYPE_IMAGE;
        } else if (type.equals("application/pdf")) {
            return TYPE_PDF;
        } else if (type.equals("application/msword")
                || type.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml")
                || type.startsWith("application/vnd.ms-word")
                || type.equals("application/vnd.oasis.opendocument.text")) {
            return TYPE_WORD;
        } else if (type.equals("application/vnd.ms-excel")
                || type.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml")
                || type.startsWith("application/vnd.ms-excel.")
                || type.equals("application/vnd.oasis.opendocument.spreadsheet")
                || type.equals("text/csv")) {
            return TYPE_EXCEL;
        } else if (type.equals("application/vnd.ms-powerpoint")
                || type.startsWith("application/vnd.openxmlformats-officedocument.presentationml")
                || type.startsWith("application/vnd.ms-powerpoint.")
                || type.equals("application/vnd.oasis.opendocument.presentation")) {
            return TYPE_POWERPOINT;
        } else if (type.startsWith("text/")) {
            return TYPE_TEXT;
        }
        return TYPE_CONTENT;
    }
}
