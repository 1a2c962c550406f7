/*
 * Decides whether a search index type mapping is behind the current version and, if it is, runs
 * each later version's upgrade in order. A static block registers the versions oldest first and
 * fails class loading on a duplicate version string. The stored version is read from the search
 * client for an index and type. The client-facing check treats a null or empty version as up to
 * date, while upgradeTypeMapping compares it directly, so an unknown string matches no entry and
 * nothing is applied.
 */
package com.welvaren.service.reporting.upgrade;

import com.welvaren.service.reporting.searchClient.SearchClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeMappingUpgradeUtil {

  private static final Logger logger = LoggerFactory.getLogger(TypeMappingUpgradeUtil.class);

  /**
   * Kept oldest to newest, because upgradeTypeMapping runs every entry after the stored one.
   */
  protected static final List<TypeMappingVersion> TYPE_MAPPING_VERSIONS = new ArrayList<TypeMappingVersion>();

  public static final TypeMappingVersion BASE_TYPE_MAPPING_VERSION = new TypeMappingVersion133();
  public static final TypeMappingVersion CURRENT_TYPE_MAPPING_VERSION = new TypeMappingVersion140();
  
  static {
    // In order of version
    TYPE_MAPPING_VERSIONS.add(BASE_TYPE_MAPPING_VERSION);
    TYPE_MAPPING_VERSIONS.add(CURRENT_TYPE_MAPPING_VERSION);
    
    // A repeated version string throws during class initialization, so each version string maps to
    // one position.
    Set<String> allVersionStrings = new HashSet<String>();
    for (TypeMappingVersion typeMappingVersion : TYPE_MAPPING_VERSIONS) {
      String versionString = typeMappingVersion.getVersionString();
      if (allVersionStrings.contains(versionString)) {
        throw new RuntimeException("Programmatic error: duplicate version " + versionString);
      }
      allVersionStrings.add(versionString);
    }
  }
  
  public static String getTypeMappingVersion(SearchClient searchClient, String index, String type) {
    return searchClient.performRequest(index, type);
  }
  
  public static boolean isTypeMappingOutdated(SearchClient searchClient, String index, String type) {
    String typeMappingVersion = getTypeMappingVersion(searchClient, index, type);
    // Null or empty means no version is recorded, and this overload then reports not outdated.
    if (StringUtils.isNotEmpty(typeMappingVersion)) {
      return isTypeMappingOutdated(typeMappingVersion);
    }
    return false;
  }
  
  public static boolean isTypeMappingOutdated(String typeMappingVersion) {
    // Only exact equality with the current version counts as current, so any other string,
    // including null, is outdated.
    return !CURRENT_TYPE_MAPPING_VERSION.getVersionString().equals(typeMappingVersion);
  }
  
  /**
   * Synchronized on the class, so upgrades from threads of this JVM run one at a time.
   */
  public synchronized static void upgradeTypeMapping(SearchClient searchClient, String index, String type) {
    String typeMappingVersion = getTypeMappingVersion(searchClient, index, type);
    if (isTypeMappingOutdated(typeMappingVersion)) {
      boolean versionFound = false;
      for (int i=0; i<TYPE_MAPPING_VERSIONS.size(); i++) {
        TypeMappingVersion version = TYPE_MAPPING_VERSIONS.get(i);
        // Example: stored 1.3.3 sets the flag at index 0, so only 1.4.0 at index 1 runs; testing
        // the flag before the match skips the matching version itself.
        if (versionFound) {
          version.performUpgrade(searchClient, index, type);
        }
        if (!versionFound && version.getVersionString().equals(typeMappingVersion)) {
          versionFound = true; // contract is that only the type mapping version after the current one must be applied
        }
      }
    }
  }
  
}
