package com.welvaren.model.editor.form;

/**
 * A field holding a table of rows that the user can add to; its column definitions are kept with
 * the other JSON properties of the field.
 */
public class DynamicTableRepresentation extends FormFieldRepresentation {

}
