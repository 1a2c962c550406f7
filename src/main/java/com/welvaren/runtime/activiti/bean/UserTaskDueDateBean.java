/*
 * Computes user task due dates by shifting a base date through the business calendar service. The
 * base date comes from a process variable, either a Date or a String parsed with the calendar
 * service's string format, and is moved forward or backward by the given business offsets.
 * calculateDueDate instead shifts forward from the engine clock's current time. The field and
 * variable entry points take the same path, and a base date that can't be resolved yields null
 * rather than an exception.
 */
package com.welvaren.runtime.activiti.bean;

import com.welvaren.api.calendar.BusinessCalendarService;

import java.io.Serializable;
import java.util.Date;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.runtime.Clock;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("taskDueDateBean")
public class UserTaskDueDateBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(UserTaskDueDateBean.class);

    @Autowired
    protected BusinessCalendarService businessCalendarService;

    @Autowired
    protected Clock clock;

    /**
     * Delegates unchanged to calculateDueDateWithVariable, so a builtin field name is resolved as
     * a process variable on the execution like any other variable id.
     */
    public Date calculateDueDateWithField(String dueDateBuiltinField,
                                            String spacerOption,
                                            int businessYears, int businessMonths,
                                            int businessDays, int businessHours,
                                            int businessMinutes, int businessSeconds,
                                            DelegateExecution execution) {
        return calculateDueDateWithVariable(dueDateBuiltinField, spacerOption,
            businessYears, businessMonths,
            businessDays, businessHours,
            businessMinutes, businessSeconds,
            execution);
    }

    public Date calculateDueDateWithVariable(String dueDateVariable,
                                               String spacerOption,
                                               int businessYears,
                                               int businessMonths,
                                               int businessDays,
                                               int businessHours,
                                               int businessMinutes,
                                               int businessSeconds,
                                               DelegateExecution execution) {

        // Null when the variable id is empty, or the variable is missing, of another type, an
        // empty string or unparseable; that null then passes straight through to the return.
        Date date = resolveDateVariableValue(dueDateVariable, execution);
        if (date != null) {
            // Case-insensitive match, so "Subtract" or "SUBTRACT" subtract; any other value,
            // including null, adds the offsets.
            if ("subtract".equalsIgnoreCase(spacerOption)) {
                date = businessCalendarService.subtractFromDate(date,
                        businessYears, businessMonths, 0, businessDays, businessHours,
                        businessMinutes);
            } else {
                date = businessCalendarService.addToDate(date,
                        businessYears, businessMonths, 0,
                        businessDays, businessHours,
                        businessMinutes);
            }
        }
        return date;
    }

    public Date calculateDueDate(int businessYears,
                                 int businessMonths,
                                 int businessDays,
                                 int businessHours,
                                 int businessMinutes,
                                 int businessSeconds) {
        // The base is the injected engine Clock rather than the system time, so a clock set by the
        // engine or in tests moves the due date with it.
        return businessCalendarService.addToDate(clock.getCurrentTime(),
            businessYears,
            businessMonths,
            0,
            businessDays,
            businessHours,
            businessMinutes);
    }

    protected Date resolveDateVariableValue(String variableId, DelegateExecution execution) {
        Date value = null;

        if (StringUtils.isNotEmpty(variableId)) {
            Object processVariable = execution.getVariable(variableId);
            // A String is parsed with the format from the calendar service; parse errors are
            // logged at info level and leave the value null, so a bad string does not fail the
            // caller.
            if ((processVariable != null) && (processVariable instanceof String)) {
                try {
                    String strVariable = (String)processVariable;
                    if (StringUtils.isNotEmpty(strVariable)) {
                        value = businessCalendarService.getStringVariableDateFormat().parse(strVariable);
                    }
                } catch (Exception e) {
                    logger.info("Error parsing date " + processVariable, e);
                }

            } else if ((processVariable != null) && (processVariable instanceof Date)) {
                value = (Date) processVariable;
            }
        }

        return value;
    }

}
