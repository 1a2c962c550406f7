/*
 * Holds the points of a one-series chart as maps with "key" and "y" entries and writes one CSV row
 * for each point.
 */
package com.welvaren.domain.reporting;

import com.welvaren.domain.reporting.csv.ExportableToCsv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A chart of one series: values, each a key (label or date) with a number, in the order added.
 */
public abstract class SimpleChartData extends ReportDataElementRepresentation implements ExportableToCsv {

    protected List<Map<String, Object>> values = new ArrayList<>();

    protected SimpleChartData(String type) {
        super(type);
    }

    /**
     * Points keep the order they were added in, and a repeated key is added as a separate point.
     */
    public void add(Object key, Number value) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("key", key);
        entry.put("y", value);
        values.add(entry);
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }

    @Override
    public List<String[]> toCsv() {
        List<String[]> lines = new ArrayList<>();
        for (Map<String, Object> entry : values) {
            // String.valueOf writes a null key or value as the text "null".
            lines.add(new String[] { String.valueOf(entry.get("key")), String.valueOf(entry.get("y")) });
        }
        return lines;
    }
}
