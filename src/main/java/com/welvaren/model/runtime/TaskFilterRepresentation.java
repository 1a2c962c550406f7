package com.welvaren.model.runtime;

/**
 * The parameters of a saved task filter.
 */
public class TaskFilterRepresentation extends FilterRepresentation {

}
