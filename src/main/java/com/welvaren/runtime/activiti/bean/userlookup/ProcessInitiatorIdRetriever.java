/*
 * Resolves the id of the user who started the current process instance. It first queries the
 * history service for that instance and uses its start user id. When the instance or that id is
 * missing, it falls back to the "initiator" process variable. The text is parsed as a long, and
 * every failure ends as an ActivitiException, so null is never returned.
 */
package com.welvaren.runtime.activiti.bean.userlookup;

import com.welvaren.editor.json.converter.user.UserElementInfo;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.history.HistoricProcessInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessInitiatorIdRetriever implements UserIdRetriever {

    protected static final String PROCESS_INITIATOR_VARIABLE = "initiator";

    protected final HistoryService historyService;

    @Autowired
    public ProcessInitiatorIdRetriever(HistoryService historyService) {
        this.historyService = historyService;
    }

    @Override
    public Long retrieveUserId(DelegateExecution execution, UserElementInfo userElementInfo) {
        String startUserId = null;
        try {
            HistoricProcessInstance processInstance = historyService.createHistoricProcessInstanceQuery()
                    .processInstanceId(execution.getProcessInstanceId()).singleResult();
            if (processInstance != null && processInstance.getStartUserId() != null) {
                startUserId = processInstance.getStartUserId();

            } else {
                Object initiator = execution.getVariable(PROCESS_INITIATOR_VARIABLE); // fallback when the start user is unavailable
                if (initiator != null) {
                    startUserId = initiator.toString();
                }

            }
            // The ActivitiException that parseUserId throws for a null id is not a
            // NumberFormatException. The generic handler below catches it and wraps it again as
            // the cause.
            return parseUserId(startUserId);
        } catch (NumberFormatException nfe) {
            // A non-numeric id, for example "admin", ends here with the bad value in the message.
            // startUserId is declared before the try so this handler can read it.
            throw new ActivitiException("User id has wrong format: " + startUserId);
        } catch (Exception ex) {
            throw new ActivitiException("Issue while determining process initiator ", ex);
        }
    }

    private Long parseUserId(String startUserId) {
        if (startUserId != null) {
            Long userId = Long.parseLong(startUserId);
            return userId;
        } else {
            throw new ActivitiException("Issue while determining process initiator ");
        }

    }
}
