package com.welvaren.model.editor.kickstart;

/**
 * What happens when a human step's task is overdue.
 */
public enum StepTimerAction {
    NONE, END_PROCESS, END_TASK, KEEP_TASK, REASSIGN_TASK
}
