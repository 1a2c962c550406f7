package com.welvaren.domain.editor;

import javax.persistence.Entity;
import javax.persistence.Table;

/** An earlier version of a model, kept when the model is saved as a new version. */
@Entity
@Table(name = "ED_MODEL_HISTORY")
public class ModelHistory extends AbstractModel {

    private Long modelId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

}
