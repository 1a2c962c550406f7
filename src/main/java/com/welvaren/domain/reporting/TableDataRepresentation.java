/*
 * Builds a table element row by row and exports it as CSV. A row is a list of entries, and each
 * entry gives its own CSV text, so toCsv only walks the rows and asks every cell for it. Column
 * names, name keys, centring flags and collapse settings are display hints, and of these toCsv
 * reads only the names and keys. Subclasses reuse the row handling under another type name through
 * the protected constructor.
 */
package com.welvaren.domain.reporting;

import com.welvaren.domain.reporting.csv.ExportableToCsv;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: column names (or their message keys) and rows of entries.
 */
public class TableDataRepresentation extends ReportDataElementRepresentation implements ExportableToCsv {

    protected List<String> columnNames;
    protected List<String> columnNameKeys;
    /**
     * One flag per column, but nothing checks that the list is as long as the number of columns.
     */
    protected List<Boolean> columnsCentered;
    protected boolean showRowIndex;
    protected boolean collapseable;
    protected boolean collapsed;
    protected String collapsedTitleKey;
    /**
     * Starts empty, so a table with no rows exports only its header line, if it has one.
     */
    protected List<List<TableDataEntry>> rows = new ArrayList<>();

    public TableDataRepresentation() {
        super("table");
    }

    /**
     * Lets subclasses such as the master-detail table keep rows and CSV export under their own
     * type name.
     */
    protected TableDataRepresentation(String type) {
        super(type);
    }

    public void addRow(List<TableDataEntry> row) {
        rows.add(row);
    }

    public List<List<TableDataEntry>> getRows() {
        return rows;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public List<String> getColumnNameKeys() {
        return columnNameKeys;
    }

    public void setColumnNameKeys(List<String> columnNameKeys) {
        this.columnNameKeys = columnNameKeys;
    }

    public List<Boolean> getColumnsCentered() {
        return columnsCentered;
    }

    public void setColumnsCentered(List<Boolean> columnsCentered) {
        this.columnsCentered = columnsCentered;
    }

    public boolean isShowRowIndex() {
        return showRowIndex;
    }

    public void setShowRowIndex(boolean showRowIndex) {
        this.showRowIndex = showRowIndex;
    }

    public boolean isCollapseable() {
        return collapseable;
    }

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public String getCollapsedTitleKey() {
        return collapsedTitleKey;
    }

    public void setCollapsedTitleKey(String collapsedTitleKey) {
        this.collapsedTitleKey = collapsedTitleKey;
    }

    /**
     * A header row (column names, else their keys) and one line per row.
     */
    @Override
    public List<String[]> toCsv() {
        List<String[]> lines = new ArrayList<>();
        // Names win over keys when both are set; when neither is set, the CSV has no header line.
        List<String> header = columnNames != null ? columnNames : columnNameKeys;
        if (header != null) {
            lines.add(header.toArray(new String[0]));
        }
        for (List<TableDataEntry> row : rows) {
            // Each line is as wide as its own row, so rows shorter or longer than the header are
            // written as they are.
            String[] line = new String[row.size()];
            for (int i = 0; i < line.length; i++) {
                line[i] = row.get(i).toCsvValue();
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * The cell type of a row; each subclass decides what text its cell gives in the CSV export.
     */
    public abstract static class TableDataEntry {

        protected abstract String toCsvValue();
    }

    public static class SimpleValueTableDataEntry extends TableDataEntry {

        protected Object value;

        public SimpleValueTableDataEntry(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        protected String toCsvValue() {
            // A null value becomes an empty cell rather than the text "null".
            return value != null ? value.toString() : "";
        }
    }

    /**
     * A text, or the message key of one.
     */
    public static class TextTableDataEntry extends TableDataEntry {

        protected String text;
        protected String key;

        public TextTableDataEntry(String text, String key) {
            this.text = text;
            this.key = key;
        }

        public String getText() {
            return text;
        }

        public String getKey() {
            return key;
        }

        @Override
        protected String toCsvValue() {
            // Prefers the shown text and falls back to the key; when both are null, the cell is
            // null.
            return text != null ? text : key;
        }
    }
}
