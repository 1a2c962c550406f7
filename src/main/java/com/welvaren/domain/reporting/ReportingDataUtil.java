/*
 * Static helpers for report data: they clamp a date to the bounds of its day, turn milliseconds
 * into hours, and align two histograms onto one sorted key set so that they can be drawn side by
 * side.
 */
package com.welvaren.domain.reporting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;

public class ReportingDataUtil {

    /**
     * Calendar.getInstance uses the JVM's default time zone, so the day bounds follow that zone; a
     * null date throws from setTime.
     */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Gives the last millisecond of the same day, for inclusive range ends; for example, 14:30 on
     * a day becomes 23:59:59.999 of that day.
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Milliseconds to hours; null for none (a running instance has no duration).
     */
    public static Double convertToHours(Number milliseconds) {
        // Divides by 3,600,000 ms per hour; for example, 5,400,000 gives 1.5.
        return milliseconds != null ? milliseconds.doubleValue() / 3600000d : null;
    }

    /**
     * Two histograms of [key, count] pairs brought onto the same keys, sorted: a key that only one
     * of them has is added to the other with count 0.
     */
    public static Pair<List<List<Object>>, List<List<Object>>> normalizeHistogramValues(List<List<Object>> left, List<List<Object>> right) {
        Map<Object, Object> leftCounts = toMap(left);
        Map<Object, Object> rightCounts = toMap(right);
        List<List<Object>> normalizedLeft = new ArrayList<>();
        List<List<Object>> normalizedRight = new ArrayList<>();
        // A TreeMap sorts the union of the keys, so all keys must be comparable with each other;
        // only its key set is read.
        TreeMap<Object, Object> keys = new TreeMap<>(leftCounts);
        keys.putAll(rightCounts);
        for (Object key : keys.keySet()) {
            // Example: left [[a,2]] and right [[b,5]] give [[a,2],[b,0]] and [[a,0],[b,5]]; the
            // filled-in 0 is a Long.
            normalizedLeft.add(pair(key, leftCounts.getOrDefault(key, 0L)));
            normalizedRight.add(pair(key, rightCounts.getOrDefault(key, 0L)));
        }
        return Pair.of(normalizedLeft, normalizedRight);
    }

    /**
     * A later pair with the same key replaces an earlier one, and each pair needs two items.
     */
    protected static Map<Object, Object> toMap(List<List<Object>> values) {
        Map<Object, Object> map = new TreeMap<>();
        for (List<Object> value : values) {
            map.put(value.get(0), value.get(1));
        }
        return map;
    }

    protected static List<Object> pair(Object key, Object value) {
        List<Object> pair = new ArrayList<>(2);
        pair.add(key);
        pair.add(value);
        return pair;
    }
}
