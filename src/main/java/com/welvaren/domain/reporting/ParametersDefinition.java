/*
 * Holds a report's parameters; callers add to the mutable list that the getter returns.
 */
package com.welvaren.domain.reporting;

import java.util.ArrayList;
import java.util.List;

public class ParametersDefinition {

    protected List<Parameter> parameters = new ArrayList<>();

    public List<Parameter> getParameters() {
        return parameters;
    }
}
