package com.welvaren.model.editor.datamodel;

import com.welvaren.domain.editor.AbstractModel;

/**
 * A data model as written to an export file: the definition plus the name of its data source, by
 * which an import finds the data source again.
 */
public class ExportDataModelRepresentation extends DataModelRepresentation {

    protected String dataSourceName;

    public ExportDataModelRepresentation() {
    }

    public ExportDataModelRepresentation(AbstractModel model) {
        super(model);
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
}
