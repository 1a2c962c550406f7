/*
 * One upgrade step: its version string and the mapping change it applies to an index type.
 */
package com.welvaren.service.reporting.upgrade;

import com.welvaren.service.reporting.searchClient.SearchClient;

public interface TypeMappingVersion {

  String getVersionString();
  
  void performUpgrade(SearchClient searchClient, String index, String type);
  
}
