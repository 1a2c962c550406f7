/*
 * Declares a renderer that turns a process variable value into a displayable object, plus type
 * name constants for people, functional group, group and amount variables.
 */
package com.welvaren.runtime.activiti.bean;

public interface VariableRenderer {

    public static final String PEOPLE_TYPE = "people";

    public static final String FUNCTIONAL_GROUP_TYPE = "functional-group";
    
    public static final String GROUP_TYPE = "group";
    
    public static final String AMOUNT_TYPE = "amount";

    Object render(Object variableValue);
}
