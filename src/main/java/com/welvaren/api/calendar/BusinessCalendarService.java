package com.welvaren.api.calendar;

import java.text.DateFormat;
import java.util.Date;

/**
 * Easy to use helper service to get access to the configured businessCalendar.
 * Implementing instances will be consumed from the applicationContext during spring initialization by Activiti to resolve the
 * correct implementation of the businessCalendar that should be used within Activiti.
 * 
 */
public interface BusinessCalendarService {
    
    /**
     * Shifts the date forward by the given amounts; each unit is a separate argument, so units
     * that should not move the date are passed as zero.
     */
    Date addToDate(Date date, int years, int months, int weeks, int days, int hours, int minutes);
    
    Date subtractFromDate(Date date, int years, int months, int weeks, int days, int hours, int minutes);
    
    DateFormat getStringVariableDateFormat();

}
