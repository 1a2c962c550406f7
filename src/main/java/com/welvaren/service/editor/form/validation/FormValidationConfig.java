package com.welvaren.service.editor.form.validation;

/** Settings a form validation runs with; the form validators read none yet. */
public class FormValidationConfig {
}
