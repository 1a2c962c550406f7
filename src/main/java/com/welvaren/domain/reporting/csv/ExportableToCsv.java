package com.welvaren.domain.reporting.csv;

import java.util.List;

/**
 * A report element that can be written as rows of a CSV file.
 */
public interface ExportableToCsv {

    List<String[]> toCsv();

}
