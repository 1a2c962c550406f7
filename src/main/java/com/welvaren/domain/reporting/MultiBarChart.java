/*
 * A multi-series bar chart whose element type is fixed as "multiBarChart"; it adds only free-text
 * axis types for the client, and its series and CSV rows come from the parent.
 */
package com.welvaren.domain.reporting;

public class MultiBarChart extends MultiSeriesChartData {

    protected String xAxisType;
    protected String yAxisType;

    public MultiBarChart() {
        super("multiBarChart");
    }

    public String getxAxisType() {
        return xAxisType;
    }

    public void setxAxisType(String xAxisType) {
        this.xAxisType = xAxisType;
    }

    public String getyAxisType() {
        return yAxisType;
    }

    public void setyAxisType(String yAxisType) {
        this.yAxisType = yAxisType;
    }
}
