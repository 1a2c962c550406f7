package com.welvaren.model.common;

/**
 * Base class of the objects the services hand out as JSON.
 */
public abstract class AbstractRepresentation {

}
