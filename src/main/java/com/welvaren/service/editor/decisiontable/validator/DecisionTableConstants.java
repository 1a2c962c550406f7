/*
 * Two public string constants used as plain tokens, with no behaviour.
 */
package com.welvaren.service.editor.decisiontable.validator;

public class DecisionTableConstants {

    public static final String FORMFIELD = "formfield";
    public static final String VARIABLE = "variable";
}
