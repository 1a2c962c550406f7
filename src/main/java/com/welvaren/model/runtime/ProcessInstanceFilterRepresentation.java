package com.welvaren.model.runtime;

/**
 * The parameters of a saved process instance filter.
 */
public class ProcessInstanceFilterRepresentation extends FilterRepresentation {

}
