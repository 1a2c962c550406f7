/*
 * Carries the figures a client needs to shade a process diagram, in six maps keyed by string and
 * each pairing a raw figure with its percentage form. Only the definition id is fixed by the
 * constructor; the maps are set one by one afterwards, and any map that is not set stays null. The
 * wildcard value types let callers hand in maps of any value type.
 */
package com.welvaren.domain.reporting;

import java.util.Map;

/**
 * Per activity of one process definition: total and average time and count, each as values and
 * as percentages for colouring the diagram.
 */
public class ProcessDefinitionHeatMap extends ReportDataElementRepresentation {

    protected String processDefinitionId;
    /**
     * The setters accept any value type, so a reader must cast the values itself; nothing here
     * checks that a value map and its percentage map share keys.
     */
    protected Map<String, ?> totalTimeValues;
    protected Map<String, ?> totalTimePercentages;
    protected Map<String, ?> totalCountValues;
    protected Map<String, ?> totalCountsPercentages;
    protected Map<String, ?> avgTimeValues;
    protected Map<String, ?> avgTimePercentages;

    /**
     * The element type is always processDefinitionHeatMap, and the definition id has no setter, so
     * it cannot change after construction.
     */
    public ProcessDefinitionHeatMap(String processDefinitionId) {
        super("processDefinitionHeatMap");
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public Map<String, ?> getTotalTimeValues() {
        return totalTimeValues;
    }

    public void setTotalTimeValues(Map<String, ?> totalTimeValues) {
        this.totalTimeValues = totalTimeValues;
    }

    public Map<String, ?> getTotalTimePercentages() {
        return totalTimePercentages;
    }

    public void setTotalTimePercentages(Map<String, ?> totalTimePercentages) {
        this.totalTimePercentages = totalTimePercentages;
    }

    public Map<String, ?> getTotalCountValues() {
        return totalCountValues;
    }

    public void setTotalCountValues(Map<String, ?> totalCountValues) {
        this.totalCountValues = totalCountValues;
    }

    public Map<String, ?> getTotalCountsPercentages() {
        return totalCountsPercentages;
    }

    public void setTotalCountsPercentages(Map<String, ?> totalCountsPercentages) {
        this.totalCountsPercentages = totalCountsPercentages;
    }

    public Map<String, ?> getAvgTimeValues() {
        return avgTimeValues;
    }

    public void setAvgTimeValues(Map<String, ?> avgTimeValues) {
        this.avgTimeValues = avgTimeValues;
    }

    public Map<String, ?> getAvgTimePercentages() {
        return avgTimePercentages;
    }

    public void setAvgTimePercentages(Map<String, ?> avgTimePercentages) {
        this.avgTimePercentages = avgTimePercentages;
    }
}
