/*
 * Callback invoked with a ProcessScope when a sub process has been resolved.
 */
package com.welvaren.service.editor.scope.resolve;

public interface SubProcessResolvedListener {

    void onSubProcessResolved(ProcessScope processScope);
}
