/*
 * Unchecked exception MVELParser throws to say why a cell was rejected. It carries an error key
 * from the constants below, the cell's full syntax, a code holding the offending token (or the
 * column type for no-value-found), and an English fallback description. Each longer constructor
 * delegates to the next shorter one and sets one more field, so fields not given stay null.
 * RuleExpressionValidator catches it and prefixes the key with "mvel.".
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

public class MVELParserException extends RuntimeException {

	/**
	 * These values become part of the error keys that validators report, so changing one changes
	 * what callers receive.
	 */
	public static final String ERROR_OPERATOR_NOT_FOUND = "operator-not-found";
	
	public static final String ERROR_INVALID_OPERATOR = "invalid-operator";
	
	public static final String ERROR_INVALID_STRING_VALUE = "value-is-not-a-string";
	public static final String ERROR_INVALID_NUMBER_VALUE = "value-is-not-a-number";
	public static final String ERROR_INVALID_BOOLEAN_VALUE = "value-is-not-a-boolean";
	public static final String ERROR_INVALID_DATE_VALUE = "value-is-not-a-date";
	
	public static final String ERROR_PARAMETER_IS_NOT_A_NUMBER = "parameter-is-not-a-number";
	
	public static final String ERROR_BOOLEAN_REFERENCE_NOT_FOUND = "boolean-reference-not-found";
	public static final String ERROR_STRING_REFERENCE_NOT_FOUND = "string-reference-not-found";
	public static final String ERROR_NUMBER_REFERENCE_NOT_FOUND = "number-reference-not-found";
	public static final String ERROR_DATE_REFERENCE_NOT_FOUND = "date-reference-not-found";
	
	public static final String ERROR_NUMBER_CALCULATION_METHOD_NOT_FOUND = "number-calculation-method-not-found";
	public static final String ERROR_DATE_CALCULATION_OR_VALUE_METHOD_NOT_FOUND = "date-calculation-or-value-method-not-found";
	
	public static final String ERROR_NO_VALUE_FOUND = "no-value-found";
	
	/**
	 * Kept apart from the inherited message: no constructor passes text to super, so getMessage()
	 * returns null.
	 */
	protected String error;
	protected String expression;
	protected String code;
	protected String defaultDescription;

	public MVELParserException() {
		super();
	}

	public MVELParserException(String error, String expression) {
		this();
		this.error = error;
		this.expression = expression;
	}
	
	public MVELParserException(String error, String expression, String code) {
		this(error, expression);
		this.code = code;
	}
	
	public MVELParserException(String error, String expression, String code, String defaultDescription) {
		this(error, expression, code);
		this.defaultDescription = defaultDescription;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDefaultDescription() {
		return defaultDescription;
	}

	public void setDefaultDescription(String defaultDescription) {
		this.defaultDescription = defaultDescription;
	}
}
