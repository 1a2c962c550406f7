package com.welvaren.model.editor;

import java.util.List;

/** Changes to the shares of a model: new shares, changed permissions and the ids of shares to remove. */
public class ShareInfoUpdateRepresentation {

    protected List<ShareInfoPermissionRepresentation> added;
    protected List<ShareInfoPermissionRepresentation> updated;
    protected List<Long> removed;

    public List<ShareInfoPermissionRepresentation> getAdded() {
        return added;
    }

    public void setAdded(List<ShareInfoPermissionRepresentation> added) {
        this.added = added;
    }

    public List<ShareInfoPermissionRepresentation> getUpdated() {
        return updated;
    }

    public void setUpdated(List<ShareInfoPermissionRepresentation> updated) {
        this.updated = updated;
    }

    public List<Long> getRemoved() {
        return removed;
    }

    public void setRemoved(List<Long> removed) {
        this.removed = removed;
    }
}
