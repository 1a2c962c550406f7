/*
 * Names the administrative requests a SearchClient can run, each with a short string value.
 * CHECK_MAPPING and HEAD_MAPPING share "head_mapping", so value() alone does not identify a
 * constant.
 */
package com.welvaren.service.reporting.searchClient;

public enum  SearchRequestOperations {
     UPSERT_MAPPING("put_mapping"),
     CHECK_MAPPING("head_mapping"),
     GET_MAPPING("get_mapping"),
     CHECK_INDEX("head_index"),
     CREATE_INDEX("put_index"),
     TYPE_EXISTS("head_type"),
     DELETE_INDEX("delete_index"),
     HEAD_MAPPING("head_mapping"),
     CREATE_INDEX_ALIASES("upsert_aliases");

     private final String value;

     SearchRequestOperations(String value) {
          this.value = value;
     }

     public String value() {
          return value;
     }
}
