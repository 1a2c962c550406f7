package com.welvaren.service.reporting.upgrade;

import com.welvaren.service.reporting.searchClient.SearchClient;

/**
 * Base version.
 **/
public class TypeMappingVersion133 extends AbstractTypeMappingVersion {
  
  public static final String VERSION = "1.3.3";
  
  public String getVersionString() {
    return VERSION;
  }
  
  /**
   * Nothing to do here: this version is first in the list, so the loop never runs it as an
   * upgrade.
   */
  public void performUpgrade(SearchClient searchClient, String index, String type) {
    // Is base version, so no need for an implementation
  }
  
}
