package com.welvaren.model.editor.kickstart;

/**
 * Sends the flow to another step instead of on to the next one.
 */
public class GotoStepDefinition extends StepDefinition {
}
