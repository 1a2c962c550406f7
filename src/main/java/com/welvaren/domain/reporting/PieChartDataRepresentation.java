/*
 * A one-series chart typed "pieChart" that may carry its own colour list, which stays null unless
 * set.
 */
package com.welvaren.domain.reporting;

import java.util.List;

public class PieChartDataRepresentation extends SimpleChartData {

    protected List<String> customColors;

    public PieChartDataRepresentation() {
        super("pieChart");
    }

    public List<String> getCustomColors() {
        return customColors;
    }

    public void setCustomColors(List<String> customColors) {
        this.customColors = customColors;
    }
}
