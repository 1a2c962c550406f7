package com.welvaren.model.editor.form;

/**
 * A field that shows a link; its URL and text are kept with the other JSON properties of the
 * field.
 */
public class HyperlinkRepresentation extends FormFieldRepresentation {

}
