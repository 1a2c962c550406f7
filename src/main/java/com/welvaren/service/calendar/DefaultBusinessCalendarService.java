/*
 * Moves a date forward or backward by calendar units and gives the format for dates held as text;
 * both directions share one helper that takes a sign of 1 or -1.
 */
package com.welvaren.service.calendar;

import com.welvaren.api.calendar.BusinessCalendarService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * The default business calendar: every day and hour counts.
 */
@Service
public class DefaultBusinessCalendarService implements BusinessCalendarService {

    @Override
    public Date addToDate(Date date, int years, int months, int weeks, int days, int hours, int minutes) {
        return shift(date, 1, years, months, weeks, days, hours, minutes);
    }

    @Override
    public Date subtractFromDate(Date date, int years, int months, int weeks, int days, int hours, int minutes) {
        return shift(date, -1, years, months, weeks, days, hours, minutes);
    }

    /**
     * Date variables held as text are ISO dates, such as 2024-03-31.
     */
    @Override
    public DateFormat getStringVariableDateFormat() {
        // SimpleDateFormat is not thread-safe, so each call hands out its own instance.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Units are added from years down to minutes in that order, each scaled by sign, in the
     * default time zone. Example: 2024-01-31 plus one month gives 2024-02-29, as Calendar clamps
     * the day to the month's length, and any days are then counted from that clamped date.
     */
    protected Date shift(Date date, int sign, int years, int months, int weeks, int days, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, sign * years);
        calendar.add(Calendar.MONTH, sign * months);
        calendar.add(Calendar.WEEK_OF_YEAR, sign * weeks);
        calendar.add(Calendar.DAY_OF_MONTH, sign * days);
        calendar.add(Calendar.HOUR_OF_DAY, sign * hours);
        calendar.add(Calendar.MINUTE, sign * minutes);
        return calendar.getTime();
    }
}
