package com.welvaren.model.editor.kickstart;

/**
 * Ends the process.
 */
public class EndProcessStepDefinition extends StepDefinition {
}
