/*
 * Stand-in for Aspose.Words' IDataRecord (a commercial library that no registry serves): a record
 * of named fields that the ReportingEngine reads as a data source.
 */
package com.aspose.words.net.System.Data;

public interface IDataRecord {

    int getFieldCount();

    String getName(int index);

    Object getValue(int index);
}
