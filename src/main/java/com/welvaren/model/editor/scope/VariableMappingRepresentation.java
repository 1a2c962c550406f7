/*
 * Plain bean for one variable mapping: the mapped variable, the process variable and type used on
 * the way in, those used on the way out, and a text naming the kind of mapping.
 * ProcessScopeRepresentation keeps lists of these per activity in its reusable field mapping map.
 */
package com.welvaren.model.editor.scope;

/** Maps a variable into a sub-process or task (in) and back (out). */
public class VariableMappingRepresentation {

    private String mappedVariable;

    /**
     * Nothing here ties the in side to the out side; either pair may be left null.
     */
    private String inProcessVariable;

    private String inVariableType;

    private String outProcessVariable;

    private String outVariableType;

    /**
     * Held as free text with no check in this class.
     */
    private String typeOfMapping;

    public String getMappedVariable() {
        return mappedVariable;
    }

    public void setMappedVariable(String mappedVariable) {
        this.mappedVariable = mappedVariable;
    }

    public String getInProcessVariable() {
        return inProcessVariable;
    }

    public void setInProcessVariable(String inProcessVariable) {
        this.inProcessVariable = inProcessVariable;
    }

    public String getInVariableType() {
        return inVariableType;
    }

    public void setInVariableType(String inVariableType) {
        this.inVariableType = inVariableType;
    }

    public String getOutProcessVariable() {
        return outProcessVariable;
    }

    public void setOutProcessVariable(String outProcessVariable) {
        this.outProcessVariable = outProcessVariable;
    }

    public String getOutVariableType() {
        return outVariableType;
    }

    public void setOutVariableType(String outVariableType) {
        this.outVariableType = outVariableType;
    }

    public String getTypeOfMapping() {
        return typeOfMapping;
    }

    public void setTypeOfMapping(String typeOfMapping) {
        this.typeOfMapping = typeOfMapping;
    }

}
