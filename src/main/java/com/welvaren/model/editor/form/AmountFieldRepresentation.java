/*
 * Read for JSON fields whose type is "amount", per the subtype list in FormFieldRepresentation. It
 * adds two properties to the plain field.
 */
package com.welvaren.model.editor.form;

/**
 * An amount field: a number shown with its currency.
 */
public class AmountFieldRepresentation extends FormFieldRepresentation {

    protected String currency;
    protected boolean enableFractions;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isEnableFractions() {
        return enableFractions;
    }

    public void setEnableFractions(boolean enableFractions) {
        this.enableFractions = enableFractions;
    }
}
