/*
 * Formats amount form-field values for display. A FormVariableValueWrapper whose field is an
 * AmountFieldRepresentation becomes a currency string. Other wrappers yield their raw value, or an
 * empty string when that value is null. Anything that is not a wrapper, including null, is
 * returned untouched.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.model.editor.form.AmountFieldRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.variable.FormVariableValueWrapper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("amountVariableRenderer")
public class AmountVariableRenderer implements VariableRenderer {
	
	private static final String DEFAULT_CURRENCY = "$";

	public AmountVariableRenderer() {
		
	}
	
	@Override
	public Object render(Object variableValue) {
		Object renderedValue = variableValue;
		if (variableValue != null &&
				variableValue instanceof FormVariableValueWrapper) {
			FormVariableValueWrapper formVariableValueWrapper = (FormVariableValueWrapper) variableValue;
			Object numericValue = formVariableValueWrapper.getVariableValue();
			if (numericValue != null) {
				FormFieldRepresentation formFieldRepresentation = formVariableValueWrapper.getFormFieldRepresentation();
				if (formFieldRepresentation instanceof AmountFieldRepresentation) {
					AmountFieldRepresentation amountFieldRepresentation = (AmountFieldRepresentation) formFieldRepresentation;
					String currency = amountFieldRepresentation.getCurrency();
					if (StringUtils.isEmpty(currency)) {
						currency = DEFAULT_CURRENCY;
					}
					boolean enableFractions = amountFieldRepresentation.isEnableFractions();
					
					// With fractions disabled the maximum is 0, so 1234.56 is rounded to a whole
					// number; with fractions enabled at most two decimal digits are kept.
					int maxFractionDigits = 0;
					if (enableFractions) {
						maxFractionDigits = 2;
					}
					NumberFormat df = NumberFormat.getCurrencyInstance();
			        df.setMaximumFractionDigits(maxFractionDigits);
			        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			        // Spaces pad the symbol on both sides, and the decimal separator is forced to
			        // '.' whatever the default locale would use; grouping and symbol placement
			        // still follow the default locale.
			        dfs.setCurrencySymbol(" " + currency + " ");
			        dfs.setMonetaryDecimalSeparator('.');
			        ((DecimalFormat) df).setDecimalFormatSymbols(dfs);
			        renderedValue = df.format(numericValue);
				} else {
					renderedValue = numericValue;
				}
			} else {
				renderedValue = "";
			}
		}
		return renderedValue;
	}

}
