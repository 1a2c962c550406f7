/*
 * Builds and parses service ids for repository endpoints, shaped "alfresco-<id>-<name>", e.g. id 7
 * and name "Main" give "alfresco-7-Main".
 */
package com.welvaren.service.runtime.integration;

public class AlfrescoIntegrationConstants {

    public static final String ALFRESCO_CLOUD_SERVICE_ID = "alfresco-cloud";
    public static final String ALFRESCO_ON_PREM_SERVICE_ID_PREFIX = "alfresco-";
    public static final String ALFRESCO_CMIS_ROLE_TICKET = "ROLE_TICKET";
    
    public static String getServiceIdForOnPremiseRepository(String repositoryId, String repoName) {
        return ALFRESCO_ON_PREM_SERVICE_ID_PREFIX + repositoryId + "-" + repoName;
    }
    
    public static Long getOnPremiseRepositoryIdForServiceId(String serviceId) {
        if (serviceId == null) {
            return null;
        }
        try {
            if (!serviceId.startsWith(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX)) {
                return null;
            }
            // replace strips the prefix and any later copy of it; the id is the text before the
            // first dash, so "alfresco-7-Main" yields 7, while "alfresco-cloud" fails to parse and
            // returns null.
            String latterpart = serviceId.replace(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX, "");
            if (latterpart.contains("-")) {
                latterpart = latterpart.substring(0, latterpart.indexOf("-"));
            }
            return Long.parseLong(latterpart);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Turns "alfresco-7-Main" into "alfresco-7" by joining the text up to the first dash with the
     * parsed id; ids without the prefix, and the cloud id, come back unchanged.
     */
    public static String oldServiceIdFromNew(String serviceId) {
        if (serviceId.startsWith(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX) && !serviceId.equals(ALFRESCO_CLOUD_SERVICE_ID)) {
            String base = extractAlfrescoBasePart(serviceId);
            Long repoId = getOnPremiseRepositoryIdForServiceId(serviceId);
            return base + repoId;
        }
        return serviceId;
        
    }
    
    public static String extractAlfrescoOnPremRepoName(String serviceId) {
        String latterpart = serviceId.startsWith(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX)
                ? serviceId.substring(ALFRESCO_ON_PREM_SERVICE_ID_PREFIX.length()) : serviceId;
        // Cuts only at the first dash after the prefix, so "alfresco-7-My-Repo" gives "My-Repo"
        // and a name with dashes stays whole.
        if (latterpart.contains("-")) {
            latterpart = latterpart.substring(latterpart.indexOf("-") + 1);
        }
        
        return latterpart;
    }

    public static String extractAlfrescoBasePart(String serviceId) {
        return serviceId.substring(0, serviceId.indexOf("-") + 1);
    }
    
    private AlfrescoIntegrationConstants() {
    }
}
