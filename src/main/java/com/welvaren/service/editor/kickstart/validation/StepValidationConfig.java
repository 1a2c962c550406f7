package com.welvaren.service.editor.kickstart.validation;

/**
 * Settings handed to every step validator of one validation run.
 */
public class StepValidationConfig {
}
