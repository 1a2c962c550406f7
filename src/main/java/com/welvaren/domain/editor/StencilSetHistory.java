/*
 * Maps an earlier version of a stencil set to its own table. It adds the plain id of the set it
 * belongs to on top of the inherited stencil set fields.
 */
package com.welvaren.domain.editor;

import javax.persistence.Entity;
import javax.persistence.Table;

/** An earlier version of a stencil set. */
@Entity
@Table(name = "ED_STENCIL_SET_HISTORY")
public class StencilSetHistory extends AbstractStencilSet {

    private Long stencilSetId;

    public Long getStencilSetId() {
        return stencilSetId;
    }

    public void setStencilSetId(Long stencilSetId) {
        this.stencilSetId = stencilSetId;
    }

}
