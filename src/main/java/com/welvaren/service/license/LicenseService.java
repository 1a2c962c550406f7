package com.welvaren.service.license;

import org.springframework.stereotype.Service;

/**
 * What the licence allows, as {@link LicenseStatus} holds it.
 */
@Service
public class LicenseService {

    /**
     * Whether a valid multi-tenant licence is loaded.
     */
    public boolean isMultiTenant() {
        return LicenseStatus.isValidMultiTenant();
    }
}
