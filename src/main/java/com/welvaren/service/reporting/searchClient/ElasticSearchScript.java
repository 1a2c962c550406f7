package com.welvaren.service.reporting.searchClient;

/**
 * A script for a scripted update request. Only the clients of older search versions, which stay
 * out of the build, read its members.
 */
public class ElasticSearchScript {

}
