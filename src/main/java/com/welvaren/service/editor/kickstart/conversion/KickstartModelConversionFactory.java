/*
 * Collects every step converter Spring injects into a map keyed by the step class each converter
 * reports it handles. It creates conversions bound to this factory so their steps can look
 * converters up here. Lookup starts at the step's own class, walks up the superclass chain and
 * returns the first match. If two converters report the same class, the later one in the injected
 * list replaces the earlier.
 */
package com.welvaren.service.editor.kickstart.conversion;

import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates conversions of step-based models and finds the step converter for a step: the
 * converter registered (by {@link StepDefinitionConverter#getHandledClass()}) for the step's class
 * or the nearest superclass.
 */
@Component
public class KickstartModelConversionFactory {

    protected Map<Class<?>, StepDefinitionConverter<?, ?>> stepConverters = new HashMap<Class<?>, StepDefinitionConverter<?, ?>>();

    @Autowired
    public void setStepConverters(List<StepDefinitionConverter<?, ?>> converters) {
        for (StepDefinitionConverter<?, ?> converter : converters) {
            stepConverters.put(converter.getHandledClass(), converter);
        }
    }

    public KickstartModelConversion createWorkflowDefinitionConversion(KickstartModelDefinition definition,
            StencilInfoDefinition stencilInfoDefinition, String name, String description) {
        return new KickstartModelConversion(this, definition, stencilInfoDefinition, name, description);
    }

    public StepDefinitionConverter<?, ?> getStepConverterFor(StepDefinition stepDefinition) {
        // Only superclasses are searched, not interfaces. Example: a step whose own class is
        // unregistered but whose parent class has a converter gets the parent's converter. A step
        // that reaches Object with no match throws.
        for (Class<?> type = stepDefinition.getClass(); type != null; type = type.getSuperclass()) {
            StepDefinitionConverter<?, ?> converter = stepConverters.get(type);
            if (converter != null) {
                return converter;
            }
        }
        throw new IllegalArgumentException("No converter for step " + stepDefinition.getId() + " of type " + stepDefinition.getClass().getSimpleName());
    }
}
