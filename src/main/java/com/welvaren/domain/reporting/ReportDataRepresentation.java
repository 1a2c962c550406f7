package com.welvaren.domain.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * A generated report: its charts and tables in the order the generator added them.
 */
public class ReportDataRepresentation {

    protected List<ReportDataElementRepresentation> elements = new ArrayList<>();

    public void addReportDataElement(ReportDataElementRepresentation element) {
        elements.add(element);
    }

    public List<ReportDataElementRepresentation> getElements() {
        return elements;
    }
}
