package com.welvaren.service.license;

import com.welvaren.service.exception.NotPermittedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state related to the license.
 * This is not synchronised.
 */
public class LicenseStatus {

    private static final Logger log = LoggerFactory.getLogger(LicenseStatus.class);

    public static final String STATUS_VALID = "valid";
    public static final String STATUS_INVALID = "invalid";
    public static final String STATUS_NOT_FOUND = "not-found";
    public static final String STATUS_INVALID_DATE = "invalid-date";
    /**
     * Warnings are kept apart from the status and never change validity.
     */
    public static final String WARNING_ABOUT_TO_EXPIRE = "about-to-expire";
    /**
     * Starts true, so validateLicense passes until setStatus is first called.
     */
    public static boolean appLicenseValid = true;
    public static Boolean multiTenant;
    public static String status = null;
    public static String warning = null;

    /**
     * Ensure the license is valid
     */
    public static void validateLicense() {
        // Any status other than valid blocks the action with NotPermittedException.
        if (!appLicenseValid) {
            log.error("Not a valid license status '" + status + "'");
            throw new NotPermittedException("App license is not valid, this action can not be processed");
        }
    }

    /**
     * get the status of the license (valid/invalid)
     * @return String
     */
    public static String getStatus() {
        return status;
    }

    /**
     * Sets the license status and updates the validity flag accordingly
     * @param newStatus
     */
    public static void setStatus(String newStatus) {
        // Only the exact, case-sensitive "valid" string counts as valid; null and every other
        // status, including "invalid-date", mark the license invalid.
        appLicenseValid = (newStatus != null) && (newStatus.equals(LicenseStatus.STATUS_VALID));
        status = newStatus;
    }

    /**
     * Whether this is a multi-tenant license or not
     *
     * @param isMultiTenant
     */
    public static void setMultiTenant(boolean isMultiTenant) {
        multiTenant = isMultiTenant;
    }

    /**
     *
     * @return multiTenant flag
     */
    public static Boolean getMultiTenant() {
        return multiTenant;
    }

    /**
     * Is the license valid and multi-tenant
     * @return is valid and multi-tenant
     */
    public static boolean isValidMultiTenant() {
        // While multiTenant is still null because it was never set, both this and
        // isValidSingleTenant return false.
        return appLicenseValid && multiTenant != null && multiTenant == true;
    }

    /**
     * Is the license valid and single tenant
     * @return is valid and single-tenant
     */
    public static boolean isValidSingleTenant() {
        return appLicenseValid && multiTenant != null && multiTenant == false;
    }

    public static String getWarning() {
        return warning;
    }

    public static void setWarning(String warning) {
        LicenseStatus.warning = warning;
    }
}
