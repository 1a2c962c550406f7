/*
 * Pairs the shared model representation built from an AbstractModel with this model's parsed step
 * definition.
 */
package com.welvaren.model.editor.kickstart;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.model.editor.ModelRepresentation;

/**
 * A step-based model with its parsed definition.
 */
public class KickstartModelRepresentation extends ModelRepresentation {

    protected KickstartModelDefinition definition;

    public KickstartModelRepresentation() {
    }

    /**
     * Fills only the superclass fields; definition stays null until setDefinition is called.
     */
    public KickstartModelRepresentation(AbstractModel model) {
        super(model);
    }

    public KickstartModelDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(KickstartModelDefinition definition) {
        this.definition = definition;
    }
}
