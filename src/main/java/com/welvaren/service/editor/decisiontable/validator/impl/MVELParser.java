/*
 * Splits one decision-table cell into parts for validation. For an input cell it finds a leading
 * comparison or dot-method operator, then the value, which may be a literal, a date or number
 * calculation, a date value function, or a name looked up in the process scope. parseExpression
 * takes off the operator and hands the rest to setValue. setValue dispatches on the column type to
 * setDateValue, setDateRollParams, setNumberValue and setReference, each recording what it finds
 * on the returned MVELExpression. The static tables decide which operators and functions each type
 * allows, and each rejection is thrown as an MVELParserException.
 */
package com.welvaren.service.editor.decisiontable.validator.impl;

import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.scope.VariableScopeRepresentation;
import com.welvaren.service.editor.scope.resolve.ProcessScopeState;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parse MVEL expressions. These expressions can be either input or output expression.
 * This parser organizes the expression in its different pieces.
 */
public class MVELParser {
	
	/**
	 * Shared by every setDateValue call on this parser object; it is set non-lenient before each
	 * parse.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
    /**
     * Allowed input operators keyed by column type; a type with no entry accepts no operator,
     * because isOperator then finds no list and returns false.
     */
    protected static Map<String, List<String>> operatorsByType = new HashMap<String, List<String>>();
    /**
     * Date columns use the fn_ roll functions, while number columns use a single arithmetic sign
     * between an operand and a constant.
     */
    protected static Map<String, List<String>> calculationMethodsByType = new HashMap<String, List<String>>();
    /**
     * Date functions that may stand where a date literal would, for example fn_now() with no
     * argument.
     */
    protected static Map<String, List<String>> valueMethodsByType = new HashMap<String, List<String>>();
    
    static {
    	// setting date, number, double, boolean and string operators
    	String[] operators = {"==", "!=", ">", "<", "<=", ">="};
        operatorsByType.put("date", Arrays.asList(operators));
        
        operators = new String[] {"==", "!=", ">", "<", "<=", ">="};
        operatorsByType.put("number", Arrays.asList(operators));
        operatorsByType.put("double", Arrays.asList(operators));
        
        operators = new String[] {"==", "!="};
        operatorsByType.put("boolean", Arrays.asList(operators));
        
        // The dot operators can only be reached through the method-call pattern in
        // parseExpression, so only string columns accept that form.
        operators = new String[] {"==", "!=", ".startsWith", ".endsWith", ".contains"};
        operatorsByType.put("string", Arrays.asList(operators));
        
        // setting the calculation methods
        String[] methods = new String[] {"fn_addDate", "fn_subtractDate"};
        calculationMethodsByType.put("date", Arrays.asList(methods));
        
        methods = new String[] {"+", "-", "/", "*"};
        calculationMethodsByType.put("number", Arrays.asList(methods));
        
        // setting the value methods
        methods = new String[] {"fn_date", "fn_now"};
        valueMethodsByType.put("date", Arrays.asList(methods));
    }
    
    /**
     * Returns the parts found in one cell; text that is blank after trimming returns with only the
     * syntax set and no error. Input cells must start with an operator allowed for the type, while
     * output cells are a bare value. The argument must be non-null because it is trimmed first.
     */
    public MVELExpression parseExpression(String mvelProvidedExpression, boolean isInputExpression, String type, 
    		ProcessScopeState processScopeState, Map<String, String> inputOutputVariables) {
    	MVELExpression mvelExpression = new MVELExpression();
        mvelExpression.setSyntax(mvelProvidedExpression);
        
        String expression = mvelProvidedExpression.trim(); 
        if(!expression.isEmpty()) {
        	if(isInputExpression) {
        		// Getting Operator
        		if(expression.indexOf("==") == 0 || expression.indexOf("!=") == 0 || expression.indexOf(">=") == 0 || expression.indexOf("<=") == 0) {
        			mvelExpression.setOperator(expression.substring(0, 2));
        			if(!isOperator(type, mvelExpression.getOperator())) {
        				throw new MVELParserException(MVELParserException.ERROR_INVALID_OPERATOR, mvelExpression.getSyntax(), mvelExpression.getOperator(), "Invalid operator");
        			}
        			expression = expression.substring(2);
        			// Either == or != followed by a remainder beginning with the word empty is
        			// recorded as an empty check instead of a value, so no type check runs on it.
        			if(mvelExpression.getOperator().indexOf("==") == 0 && expression.trim().indexOf("empty") == 0) {
        				mvelExpression.setReferenceType("empty");
        				mvelExpression.setReferenceValue("empty");
        			} else if(mvelExpression.getOperator().indexOf("!=") == 0 && expression.trim().indexOf("empty") == 0) {
        				mvelExpression.setReferenceType("empty");
        				mvelExpression.setReferenceValue("empty");
        			} else {
        				setValue(mvelExpression, expression, type, processScopeState, inputOutputVariables);
        			}
        		} else if(expression.indexOf("<") == 0 || expression.indexOf(">") == 0) {
        			mvelExpression.setOperator(expression.substring(0, 1));
        			if(!isOperator(type, mvelExpression.getOperator())) {
        				throw new MVELParserException(MVELParserException.ERROR_INVALID_OPERATOR, mvelExpression.getSyntax(), mvelExpression.getOperator(), "Invalid operator");
        			}
        			expression = expression.substring(1);
        			setValue(mvelExpression, expression, type, processScopeState, inputOutputVariables);
        		} else {
        			// Method-call form such as ".startsWith('ab')": group 1 is ".startsWith" and
        			// group 2 is "'ab'", which setValue then unquotes; the argument may not
        			// contain a backslash.
        			Pattern pattern = Pattern.compile("^(\\.\\w+)\\(([^\\\\]*)\\)$");
        			Matcher matcher = pattern.matcher(expression);
        			if(matcher.matches() && matcher.groupCount() > 0) {
        				// Getting Operator
        				mvelExpression.setOperator(matcher.group(1));
        				if(mvelExpression.getOperator() != null && !isOperator(type, mvelExpression.getOperator())) {
            				throw new MVELParserException(MVELParserException.ERROR_INVALID_OPERATOR, mvelExpression.getSyntax(), mvelExpression.getOperator(), "Invalid operator");
            			}
        				
        				setValue(mvelExpression, matcher.groupCount() > 1 ? matcher.group(2) : "", type, processScopeState, inputOutputVariables);
        			} else {
        				// compute operator
        				pattern = Pattern.compile("^(\\S+)\\s+(\\S+).*");
            			matcher = pattern.matcher(expression);
            			if(matcher.matches() && matcher.groupCount() >= 2) {
            				mvelExpression.setOperator(matcher.group(1));
            				throw new MVELParserException(MVELParserException.ERROR_INVALID_OPERATOR, mvelExpression.getSyntax(), mvelExpression.getOperator(), "Invalid operator");
            			} else {
            				throw new MVELParserException(MVELParserException.ERROR_OPERATOR_NOT_FOUND, mvelExpression.getSyntax(), "Operator not found");
            			}
        			}
        		}
        	} else {
        		// Output cells carry no operator, so the whole trimmed text is the value.
        		setValue(mvelExpression, expression, type, processScopeState, inputOutputVariables);
        	}
        } 
        return mvelExpression;
    }
    
    /**
     * A null list for an unknown type yields false; the two helpers below do the same lookup
     * against the calculation and value tables.
     */
    protected boolean isOperator(String type, String operator) {
    	List<String> operators = operatorsByType.get(type);
        return operators != null && operators.contains(operator);
    }
    
    protected boolean isCalculationMethod(String type, String calculationMethod) {
    	List<String> calculationMethods = calculationMethodsByType.get(type);
        return calculationMethods != null && calculationMethods.contains(calculationMethod);
    }
    
    protected boolean isValueMethod(String type, String valueMethod) {
    	List<String> valueMethods = valueMethodsByType.get(type);
        return valueMethods != null && valueMethods.contains(valueMethod);
    }
    
    /**
     * Records the value part according to the column type. A blank value throws no-value-found
     * with the type as code. Types other than date, number, boolean and string leave the
     * expression without a value and raise nothing.
     */
    protected void setValue(MVELExpression mvelExpression, String expression, String type, ProcessScopeState processScopeState, Map<String, String> inputOutputVariables) {
    	Matcher matcher;
    	Pattern pattern;
    	expression = expression.trim();
    	if(!expression.isEmpty()) {
    		if("date".equals(type)) {
    			// Checking method
        		pattern = Pattern.compile("^(\\w+)\\((.*)\\)$");
    			matcher = pattern.matcher(expression);
    			if(matcher.matches() && matcher.groupCount() >= 1) {
    				String methodName = matcher.group(1);
    				if(isCalculationMethod(type, methodName)) {
    					mvelExpression.setCalculationMethod(methodName);
        				if(matcher.groupCount() > 1) {
        					setDateRollParams(mvelExpression, matcher.group(2), processScopeState, inputOutputVariables);
        				}
        				return;
    				} else if(!isValueMethod(type, methodName)) {
    					throw new MVELParserException(MVELParserException.ERROR_DATE_CALCULATION_OR_VALUE_METHOD_NOT_FOUND, mvelExpression.getSyntax(), 
    							methodName, "Date method " + methodName + " not found");
    				}
    				// we haven't found calculation method, but it's a date value method
    				setDateValue(mvelExpression, expression, processScopeState, inputOutputVariables);
    			} else {
    				// Text without the call shape goes to setDateValue, which sends it on to
    				// setReference as a name.
    				setDateValue(mvelExpression, expression, processScopeState, inputOutputVariables);
    			}
    		} else if("number".equals(type)) {
    			// Matches "operand sign constant": "amount * 2" gives "amount", "*" and "2", and
    			// "5 + -3" gives "5", "+" and "-3". A lone "-5" does not match, since the first
    			// group needs a character before the sign, so it is parsed as a plain number
    			// below. The sign is one character that is not a word character, space, dot or
    			// caret.
    			pattern = Pattern.compile("^([\\w\\.]+)\\s*([^\\w^\\s^\\.])\\s*([\\-]*[\\d\\.]+)$");
    			matcher = pattern.matcher(expression);
    			if(matcher.matches() && matcher.groupCount() == 3) {
    				String methodName = matcher.group(2);
    				if(isCalculationMethod(type, methodName)) {
        				mvelExpression.setCalculationMethod(methodName);
        				try {
        					// The constant can pass the pattern and still be malformed: "1.2.3"
        					// throws here and becomes parameter-is-not-a-number.
        					Double param = Double.parseDouble(matcher.group(3));
        					mvelExpression.addCalculationMethodParam(param);
        				} catch(NumberFormatException nfe) {
        					throw new MVELParserException(MVELParserException.ERROR_PARAMETER_IS_NOT_A_NUMBER, mvelExpression.getSyntax(), 
        							matcher.group(3), "Parameter " + matcher.group(3) + " is not number");
        				}
        				// The left operand is then checked as a number literal or a reference
        				// name.
        				setNumberValue(mvelExpression, matcher.group(1), processScopeState, inputOutputVariables);
    				} else {
    					throw new MVELParserException(MVELParserException.ERROR_NUMBER_CALCULATION_METHOD_NOT_FOUND, mvelExpression.getSyntax(), 
    							methodName, "Number method " + methodName + " not found");
    				}
    			} else {
    				setNumberValue(mvelExpression, expression, processScopeState, inputOutputVariables);
    			}
    		} else if("boolean".equals(type)) {
    			// The check ignores case, so "TRUE" stores Boolean true; any other text must be a
    			// reference name.
    			if("true".equalsIgnoreCase(expression) || "false".equalsIgnoreCase(expression)) {
    				mvelExpression.setValueType("boolean");
    				mvelExpression.setValue(expression.equalsIgnoreCase("true"));
    			} else {
    				setReference(mvelExpression, "boolean", expression, processScopeState, inputOutputVariables,
						MVELParserException.ERROR_BOOLEAN_REFERENCE_NOT_FOUND, MVELParserException.ERROR_INVALID_BOOLEAN_VALUE);
    			}
    		} else if("string".equals(type)) {
    			// Single or double quotes mark a literal and are stripped, so "'abc'" stores abc.
    			// Unquoted text, or mismatched quotes such as 'abc", falls to setReference, which
    			// accepts only a name.
    			pattern = Pattern.compile("^'(.*)'$");
    			matcher = pattern.matcher(expression);
    			String valueExp = null;
    			if(matcher.matches()) {
    				valueExp = matcher.groupCount() > 0 ? matcher.group(1) : "";
    			} else {
    				pattern = Pattern.compile("^\"(.*)\"$");
        			matcher = pattern.matcher(expression);
        			if(matcher.matches()) {
        				valueExp = matcher.groupCount() > 0 ? matcher.group(1) : "";
        			} else {
        				valueExp = expression;
        			}
    			}
    			// matcher is the last pattern tried here, so this is true only when one of the two
    			// quote patterns matched.
    			if(matcher.matches()) {
    				mvelExpression.setValueType("string");
    				mvelExpression.setValue(valueExp);
    			} else {
    				setReference(mvelExpression, "string", expression, processScopeState, inputOutputVariables, 
    						MVELParserException.ERROR_STRING_REFERENCE_NOT_FOUND, MVELParserException.ERROR_INVALID_STRING_VALUE);
    			}
    		}
    	} else {
    		throw new MVELParserException(MVELParserException.ERROR_NO_VALUE_FOUND, mvelExpression.getSyntax(), type, "No value found");
    	}
    }
    
    /**
     * Splits the roll function's arguments on commas. The first item is the base date, parsed by
     * setDateValue, and each later item must be a number, added in order as a calculation
     * parameter. For "fn_now(), 1, 0" the base is fn_now() and the parameters are 1.0 and 0.0.
     */
    protected void setDateRollParams(MVELExpression mvelExpression, String expression, ProcessScopeState processScopeState, Map<String, String> inputOutputVariables) {
    	if(expression != null) {
    		String[] params = expression.split(",");
    		for(int i = 0 ; i < params.length ; i++) {
    			if(i == 0) {
    				setDateValue(mvelExpression, params[i].trim(), processScopeState, inputOutputVariables);
    			} else {
    				try {
    					mvelExpression.addCalculationMethodParam(Double.parseDouble(params[i].trim()));
    				} catch(NumberFormatException nfe) {
    					throw new MVELParserException(MVELParserException.ERROR_PARAMETER_IS_NOT_A_NUMBER, mvelExpression.getSyntax(), 
								params[i].trim(), "Parameter "+ params[i].trim() + " is not a number");
    				}
    			}
    		}
    	}
    }
    
    protected void setDateValue(MVELExpression mvelExpression, String expression, ProcessScopeState processScopeState, Map<String, String> inputOutputVariables) {
    	// Any match marks the value type as date, and the name is stored as value method only when
    	// it is in the value table.
    	Pattern pattern = Pattern.compile("^(\\w+)\\((.*)\\)$");
		Matcher matcher = pattern.matcher(expression);
		if(matcher.matches() && matcher.groupCount() >= 1) {
			String methodName = matcher.group(1);
			mvelExpression.setValueType("date");
			if(isValueMethod("date", methodName)) {
				mvelExpression.setValueMethod(methodName);
			}
			
			// An empty argument list, as in fn_now(), stores no literal; otherwise the argument is
			// unquoted and must be a complete yyyy-MM-dd date.
			if(matcher.groupCount() == 2 && matcher.group(2) != null && !matcher.group(2).isEmpty()) {
				String valueExp = matcher.group(2);
				pattern = Pattern.compile("^'(.*)'$");
    			matcher = pattern.matcher(valueExp);
    			if(matcher.matches()) {
    				valueExp = matcher.groupCount() > 0 ? matcher.group(1) : "";
    			} else {
    				pattern = Pattern.compile("^\"(.*)\"$");
        			matcher = pattern.matcher(valueExp);
        			if(matcher.matches()) {
        				valueExp = matcher.groupCount() > 0 ? matcher.group(1) : "";
        			}
    			}
				
				try {
					// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
					// rolling them into the next year.
					dateFormat.setLenient(false);
					ParsePosition position = new ParsePosition(0);
					// parse returns null on failure and stops early on trailing text, so the index
					// check also rejects input that only begins with a valid date. Both cases
					// reach the catch below as value-is-not-a-date.
					if(dateFormat.parse(valueExp, position) == null || position.getIndex() != valueExp.length()) {
						throw new ParseException(valueExp, position.getErrorIndex());
					}
					mvelExpression.setValue(valueExp);
				} catch(ParseException pe) {
					throw new MVELParserException(MVELParserException.ERROR_INVALID_DATE_VALUE, mvelExpression.getSyntax(), valueExp, "Invalid date value:" + valueExp);
				}
			}
		} else {
			// A bare yyyy-MM-dd literal does not match the call pattern, and since it starts with
			// a digit setReference rejects it as value-is-not-a-date.
			setReference(mvelExpression, "date", expression, processScopeState, inputOutputVariables,
					MVELParserException.ERROR_DATE_REFERENCE_NOT_FOUND, MVELParserException.ERROR_INVALID_DATE_VALUE);
		}
    }
    
    /**
     * Accepts any text Double.valueOf parses, such as "3.5" or "-5"; any other text must name a
     * reference.
     */
    protected void setNumberValue(MVELExpression mvelExpression, String expression, ProcessScopeState processScopeState, Map<String, String> inputOutputVariables) {
    	Double valueNumber = null;
    	try {
			valueNumber = Double.valueOf(expression);
			mvelExpression.setValueType("number");
			mvelExpression.setValue(valueNumber);
		} catch(NumberFormatException nfe) {
			setReference(mvelExpression, "number", expression, processScopeState, inputOutputVariables,
					MVELParserException.ERROR_NUMBER_REFERENCE_NOT_FOUND, MVELParserException.ERROR_INVALID_NUMBER_VALUE);
		}
    }
    
    /**
     * Resolves a name against the process scope and records it as a form field or variable
     * reference with the given value type. The name must start with a letter or underscore and
     * contain only word characters and dots, as in "order.total"; otherwise typeError is thrown.
     * The two error keys let each caller report its own type.
     */
    protected void setReference(MVELExpression mvelExpression, String type, String expression, ProcessScopeState processScopeState, Map<String, String> inputOutputVariables,
    		String referenceNotFoundError, String typeError) {
    	Pattern pattern = Pattern.compile("^([a-zA-Z_][\\w\\.]*)\\s*$");
		Matcher matcher = pattern.matcher(expression);
		if(matcher.matches() && matcher.groupCount() == 1) {
			// Without scope state, a well-formed name is accepted and nothing is recorded.
			if(processScopeState != null) {
				// A name that is a variable id of one of the table's own columns is accepted
				// without a lookup, and no reference is set.
				if(inputOutputVariables == null || !inputOutputVariables.containsKey(expression)){ 
					// checking form field references
					List<FormFieldRepresentation> formFields = processScopeState.retrieveFormFields(expression, false);
					if(formFields != null && formFields.size() > 0) {
						mvelExpression.setReferenceType("formfield");
						mvelExpression.setReferenceValue(expression);
						mvelExpression.setReferenceValueType(type);
					} else {
						// checking variable references
						VariableScopeRepresentation variable = processScopeState.retrieveVariable(expression);
						if(variable != null) {
							mvelExpression.setReferenceType("variable");
							mvelExpression.setReferenceValue(expression);
							mvelExpression.setReferenceValueType(type);
						} else {
							throw new MVELParserException(referenceNotFoundError, mvelExpression.getSyntax(), expression, "Reference " + expression + " not found");
						}
					}
				} else {
					return;
				}
			} 
		} else {
			throw new MVELParserException(typeError, mvelExpression.getSyntax(), expression, "Invalid value for this type");
		}
    }
}
