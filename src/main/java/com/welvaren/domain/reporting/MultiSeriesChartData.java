/*
 * Collects named series for a chart and flattens them into CSV rows. Each series is stored as a
 * two-entry map, so it serialises as an object with a key and a list of values.
 */
package com.welvaren.domain.reporting;

import com.welvaren.domain.reporting.csv.ExportableToCsv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chart of several named series; each series is a list of [key, value] pairs.
 */
public abstract class MultiSeriesChartData extends ReportDataElementRepresentation implements ExportableToCsv {

    protected List<Map<String, Object>> values = new ArrayList<>();

    protected MultiSeriesChartData(String type) {
        super(type);
    }

    /**
     * A LinkedHashMap keeps "key" before "values"; the list passed in is stored as it is, not
     * copied.
     */
    public void addValue(String key, List<List<Object>> seriesValues) {
        Map<String, Object> series = new LinkedHashMap<>();
        series.put("key", key);
        series.put("values", seriesValues);
        values.add(series);
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    /**
     * One row per value: series name, key, value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String[]> toCsv() {
        List<String[]> lines = new ArrayList<>();
        for (Map<String, Object> series : values) {
            // The cast is unchecked, and each pair needs at least two items or get(1) throws; for
            // example, series "A" with [["Jan", 3]] gives the row A, Jan, 3.
            for (List<Object> value : (List<List<Object>>) series.get("values")) {
                lines.add(new String[] { String.valueOf(series.get("key")), String.valueOf(value.get(0)), String.valueOf(value.get(1)) });
            }
        }
        return lines;
    }
}
