package com.welvaren.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads and writes dates as ISO 8601 text.
 */
public final class ISO8601Utils {

    private static final DateTimeFormatter FORMAT_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter FORMAT_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private ISO8601Utils() {
    }

    /**
     * Writes the date in UTC, e.g. "2024-03-01T09:30:00Z", or "2024-03-01T09:30:00.250Z" with
     * milliseconds.
     */
    public static String format(Date date, boolean millis) {
        return (millis ? FORMAT_MILLIS : FORMAT_SECONDS).format(date.toInstant());
    }

    /**
     * Reads a date ("2024-03-01", taken as midnight UTC), a date and time without offset (taken as
     * UTC) or a date and time with an offset or "Z". Seconds and fractions are optional.
     *
     * @throws IllegalArgumentException when the text is null or not such a date
     */
    public static Date parse(String date) {
        if (date == null) {
            throw new IllegalArgumentException("Cannot parse a null date");
        }
        String text = date.trim();
        try {
            if (text.indexOf('T') < 0) {
                return Date.from(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant());
            }
            Instant instant;
            try {
                instant = OffsetDateTime.parse(text).toInstant();
            } catch (DateTimeParseException e) {
                instant = LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            }
            return Date.from(instant);

        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Not an ISO 8601 date: '" + date + "'", e);
        }
    }
}
