/*
 * Stand-in for Aspose.Words' MailMerge (a commercial library that no registry serves): only the
 * switch that lets the reporting engine fill tags outside merge fields, which this stand-in's
 * ReportingEngine always does.
 */
package com.aspose.words;

public class MailMerge {

    boolean useNonMergeFields;

    public void setUseNonMergeFields(boolean useNonMergeFields) {
        this.useNonMergeFields = useNonMergeFields;
    }
}
