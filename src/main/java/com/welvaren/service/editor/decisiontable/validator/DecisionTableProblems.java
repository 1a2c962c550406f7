/*
 * Problem codes that validators store on a DecisionTableValidationError through setProblem, so
 * callers can match a failure by a fixed string instead of its wording. Among the validators here,
 * KEY_INVALID comes from the key check, and the two XML codes separate conversion failures from
 * XML model-validation failures.
 */
package com.welvaren.service.editor.decisiontable.validator;

public class DecisionTableProblems {

    public static final String EXPRESSION_VARIABLE_MANDATORY = "expression-variable-mandatory";
    public static final String INPUT_EXPRESSION_MANDATORY = "input-expression-mandatory";
    public static final String OUTPUT_EXPRESSION_MANDATORY = "output-expression-mandatory";
    public static final String RULES_MANDATORY = "rules-mandatory";
    public static final String KEY_MANDATORY = "key-mandatory";
    public static final String KEY_INVALID = "key-invalid";
    public static final String XML_VALIDATION_ERROR = "xml-validation-error";
    public static final String XML_CONVERSION_ERROR = "xml-conversion-error";
    public static final String EXPRESSION_VARIABLE_REFERENCE_NOT_FOUND = "expression-variable-reference-not-found";
    public static final String EXPRESSION_FORM_FIELD_REFERENCE_NOT_FOUND = "expression-form-field-reference-not-found";
}
