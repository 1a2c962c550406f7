package com.welvaren.editor.json.converter.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Builds the body of a JUEL condition (without "${" and "}") from the parts of a flow condition.
 * Form fields and REST response values are read as process variables named by their ids; a form
 * outcome is the variable "form&lt;formId&gt;outcome".
 */
public class ConditionConverterUtil {

    public static String buildExpression(String leftFormFieldId, String leftRestResponseId, String leftOutcomeFormId,
            String rightFormFieldId, String rightRestResponseId, String rightValue, String rightOutcomeFormId,
            String rightOutcomeName, String operator, String leftRestResponseType, String leftFormFieldType) {

        String left;
        String leftType;
        if (StringUtils.isNotEmpty(leftFormFieldId)) {
            left = leftFormFieldId;
            leftType = leftFormFieldType;
        } else if (StringUtils.isNotEmpty(leftRestResponseId)) {
            left = leftRestResponseId;
            leftType = leftRestResponseType;
        } else {
            left = "form" + leftOutcomeFormId + "outcome";
            leftType = "string";
        }

        // "empty" and "!empty" test the left side alone
        if ("empty".equals(operator) || "!empty".equals(operator)) {
            return operator + " " + left;
        }

        String right;
        if (StringUtils.isNotEmpty(rightFormFieldId)) {
            right = rightFormFieldId;
        } else if (StringUtils.isNotEmpty(rightRestResponseId)) {
            right = rightRestResponseId;
        } else if (StringUtils.isNotEmpty(rightOutcomeName)) {
            right = "'" + escapeSpecialCharsInExpressionValue(rightOutcomeName) + "'";
        } else if (isUnquoted(leftType, rightValue)) {
            right = rightValue;
        } else {
            right = "'" + escapeSpecialCharsInExpressionValue(rightValue) + "'";
        }
        return left + " " + operator + " " + right;
    }

    /**
     * Numbers, and true/false on a boolean side, are written as literals; everything else is
     * quoted as a string.
     */
    protected static boolean isUnquoted(String leftType, String rightValue) {
        if (StringUtils.isEmpty(rightValue)) {
            return false;
        }
        if ("boolean".equalsIgnoreCase(leftType)) {
            return "true".equals(rightValue) || "false".equals(rightValue);
        }
        boolean textType = "string".equalsIgnoreCase(leftType) || "text".equalsIgnoreCase(leftType);
        return !textType && NumberUtils.isCreatable(rightValue);
    }

    /**
     * Escapes a value for use inside a single-quoted EL string.
     */
    public static String escapeSpecialCharsInExpressionValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * "and"/"or" (or their EL forms) as the EL operator between two conditions; anything else
     * gives an empty string.
     */
    public static String translateOperatorToEL(String operator) {
        if ("and".equalsIgnoreCase(operator) || "&&".equals(operator)) {
            return " && ";
        } else if ("or".equalsIgnoreCase(operator) || "||".equals(operator)) {
            return " || ";
        }
        return "";
    }
}
