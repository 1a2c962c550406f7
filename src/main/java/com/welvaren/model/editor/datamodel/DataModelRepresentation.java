/*
 * The AbstractModel constructor fills only the inherited model fields. The definition stays null
 * until setDataModelDefinition is called.
 */
package com.welvaren.model.editor.datamodel;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.model.editor.ModelRepresentation;

/** A stored data model with its definition. */
public class DataModelRepresentation extends ModelRepresentation {

    protected DataModelDefinitionRepresentation dataModelDefinition;

    public DataModelRepresentation() {
    }

    public DataModelRepresentation(AbstractModel model) {
        super(model);
    }

    public DataModelDefinitionRepresentation getDataModelDefinition() {
        return dataModelDefinition;
    }

    public void setDataModelDefinition(DataModelDefinitionRepresentation dataModelDefinition) {
        this.dataModelDefinition = dataModelDefinition;
    }
}
