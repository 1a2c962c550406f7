/*
 * Supplies the license library with license data read from the database: it loads every stored
 * License row and, when there is exactly one with non-null text, returns that text as a byte
 * stream. A null result from the repository, any other row count, or null license text yields
 * null, and any exception raised while loading is wrapped in a LicenseException.
 */
package com.welvaren.service.license;

import com.welvaren.domain.common.License;
import com.welvaren.repository.common.LicenseRepository;
import com.alfresco.license.CustomLicenseLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import liquibase.integration.spring.SpringLiquibase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DatabaseLicenseLoader implements CustomLicenseLoader {

    private final Logger log = LoggerFactory.getLogger(DatabaseLicenseLoader.class);

    @Autowired
    protected LicenseRepository licenseRepository;
    
    @Autowired
    private SpringLiquibase liquibase;

    public InputStream loadLicense() {
        try {
            List<License> licenses = licenseRepository.findAll();
            if (licenses == null) {
                return null;
            } else if (licenses.size() != 1) { // a license is only used when exactly one is stored
                log.debug("No license could be found in database");
                return null;
            }

            String licenseData = licenses.get(0).getLicense();
            if (licenseData == null) {
                return null;
            }
            // The text is turned into bytes with the platform's default charset, so the stream's
            // bytes depend on the JVM's encoding setting.
            return new ByteArrayInputStream(licenseData.getBytes());

        } catch (Exception e) {
            throw new LicenseException("Error loading license from db.", e);
        }
    }
}
