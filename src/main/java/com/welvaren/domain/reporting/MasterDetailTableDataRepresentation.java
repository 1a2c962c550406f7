package com.welvaren.domain.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * A table whose rows each have a detail table, in the order of the rows.
 */
public class MasterDetailTableDataRepresentation extends TableDataRepresentation {

    protected List<TableDataRepresentation> detailTables = new ArrayList<>();

    public MasterDetailTableDataRepresentation() {
        super("masterDetailTable");
    }

    public void addDetailTable(TableDataRepresentation detailTable) {
        detailTables.add(detailTable);
    }

    public List<TableDataRepresentation> getDetailTables() {
        return detailTables;
    }
}
