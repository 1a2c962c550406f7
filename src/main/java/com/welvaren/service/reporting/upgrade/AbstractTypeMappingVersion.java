/*
 * Base for type mapping versions; it adds a logger and leaves both interface methods to
 * subclasses.
 */
package com.welvaren.service.reporting.upgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTypeMappingVersion implements TypeMappingVersion {

  private static final Logger logger = LoggerFactory.getLogger(AbstractTypeMappingVersion.class);
  
}
