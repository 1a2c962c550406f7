/*
 * Holds a time period as six nullable Integer parts and turns it into an ISO 8601 duration string.
 */
package com.welvaren.model.editor.kickstart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A period in years, months, days, hours, minutes and seconds; unset parts count as 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimePeriodDefinition {

    protected Integer years;
    protected Integer months;
    protected Integer days;
    protected Integer hours;
    protected Integer minutes;
    protected Integer seconds;

    public Integer getYears() {
        return years;
    }

    public void setYears(Integer years) {
        this.years = years;
    }

    public Integer getMonths() {
        return months;
    }

    public void setMonths(Integer months) {
        this.months = months;
    }

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public Integer getHours() {
        return hours;
    }

    public void setHours(Integer hours) {
        this.hours = hours;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public void setMinutes(Integer minutes) {
        this.minutes = minutes;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }

    /**
     * The period as an ISO 8601 duration, e.g. "P1DT2H"; an empty period gives "PT0S".
     */
    public String toISO8601DurationString() {
        // Zero and null parts are both left out. For example, years 1, days 0 and hours 2 give
        // date "1Y" and time "2H", so the result is "P1YT2H".
        String date = part(years, "Y") + part(months, "M") + part(days, "D");
        String time = part(hours, "H") + part(minutes, "M") + part(seconds, "S");
        // Without this check an all-empty period would give a bare "P", which is not a valid
        // duration.
        if (date.isEmpty() && time.isEmpty()) {
            return "PT0S";
        }
        // The T is added only when a time part exists, and it is what separates months ("M" before
        // T) from minutes ("M" after T); with only minutes 30 set, the result is "PT30M".
        return "P" + date + (time.isEmpty() ? "" : "T" + time);
    }

    protected String part(Integer value, String unit) {
        // The null test comes before the comparison with 0, which unboxes the Integer, so a null
        // part never throws.
        return value != null && value != 0 ? value + unit : "";
    }

}
