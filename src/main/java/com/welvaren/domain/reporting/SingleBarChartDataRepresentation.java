/*
 * A one-series bar chart typed "singleBarChart" that adds free-text axis types for the client; its
 * points and CSV rows come from SimpleChartData.
 */
package com.welvaren.domain.reporting;

/**
 * A bar chart of one series over dates.
 */
public class SingleBarChartDataRepresentation extends SimpleChartData {

    protected String xAxisType;
    protected String yAxisType;

    public SingleBarChartDataRepresentation() {
        super("singleBarChart");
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
