/*
 * Creates and updates editor models inside transactions. createModel starts a model at version 1,
 * stamped with its creator and that user's tenant. saveModel always writes the new editor JSON and
 * the update stamp. When asked for a new version, it first copies the stored row into a
 * ModelHistory row, then raises the version and replaces the comment.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.Model;
import com.welvaren.domain.editor.ModelHistory;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.ModelRepresentation;
import com.welvaren.repository.editor.ModelHistoryRepository;
import com.welvaren.repository.editor.ModelRepository;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and saves editor models; saving as a new version first keeps the current state as a
 * ModelHistory row.
 */
@Service
public class ModelInternalService {

    @Autowired
    protected ModelRepository modelRepository;

    @Autowired
    protected ModelHistoryRepository modelHistoryRepository;

    @Transactional
    public Model createModel(ModelRepresentation modelRepresentation, String editorJson, User createdBy) {
        Model model = new Model();
        // One Date is shared, so a new model's created and last-updated times are equal.
        Date now = new Date();
        model.setName(modelRepresentation.getName());
        model.setDescription(modelRepresentation.getDescription());
        model.setModelType(modelRepresentation.getModelType());
        model.setModelEditorJson(editorJson);
        model.setVersion(1);
        model.setCreated(now);
        model.setCreatedBy(createdBy);
        model.setLastUpdated(now);
        model.setLastUpdatedBy(createdBy);
        // The tenant comes from createdBy, so a null creator fails here with a
        // NullPointerException.
        model.setTenantId(createdBy.getTenantId());
        return modelRepository.save(model);
    }

    /**
     * The model has no thumbnail column, so imageBytes is not kept.
     */
    @Transactional
    public Model saveModel(Model model, String editorJson, byte[] imageBytes, boolean newVersion, String newVersionComment, User updatedBy) {
        if (newVersion) {
            // the history keeps the stored state, not the caller's changed copy
            Model stored = modelRepository.findById(model.getId()).orElse(model);
            ModelHistory history = new ModelHistory();
            history.setModelId(model.getId());
            history.setName(stored.getName());
            history.setDescription(stored.getDescription());
            history.setComment(stored.getComment());
            history.setCreated(stored.getCreated());
            history.setCreatedBy(stored.getCreatedBy());
            history.setLastUpdated(stored.getLastUpdated());
            history.setLastUpdatedBy(stored.getLastUpdatedBy());
            history.setVersion(stored.getVersion());
            history.setModelEditorJson(stored.getModelEditorJson());
            history.setModelType(stored.getModelType());
            history.setTenantId(stored.getTenantId());
            history.setReferenceId(stored.getReferenceId());
            history.setStencilSetId(stored.getStencilSetId());
            // The history row is saved before the model, so it holds the version from before the
            // increment.
            modelHistoryRepository.save(history);

            // The increment starts from the caller's model: a model at version 3 leaves a history
            // row at the stored version, usually 3, and is saved as 4.
            model.setVersion(model.getVersion() + 1);
            // The comment changes only on a new version; a plain save keeps the old one.
            model.setComment(newVersionComment);
        }
        model.setModelEditorJson(editorJson);
        model.setLastUpdated(new Date());
        model.setLastUpdatedBy(updatedBy);
        return modelRepository.save(model);
    }
}
