/*
 * Deprecated alias that inherits all publishing behaviour unchanged from
 * KickstartAlfrescoPublishDelegate.
 */
package com.welvaren.runtime.activiti;

@Deprecated
public class KickstartAlfrescoCloudPublishDelegate extends KickstartAlfrescoPublishDelegate {

}
