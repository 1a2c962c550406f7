/*
 * Checks the loader that reads a licence from the database against the licence table. Rows are
 * saved through the repository, and every row is deleted after each test so the next test starts
 * from an empty table.
 */
package com.welvaren.service.license;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.common.License;
import com.welvaren.repository.common.LicenseRepository;

import java.io.InputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DatabaseLicenseLoaderTest extends AbstractIntegrationTest {

    @Autowired
    private DatabaseLicenseLoader licenseLoader;

    @Autowired
    private LicenseRepository licenseRepository;

    @AfterEach
    void removeLicenses() {
        licenseRepository.deleteAll();
    }

    private void store(String text) {
        License license = new License();
        license.setLicense(text);
        licenseRepository.save(license);
    }

    @Test
    void loadsTheOnlyStoredLicenseAndNoneOtherwise() throws Exception {
        // With an empty table the loader gives no stream at all, not an empty one.
        assertThat(licenseLoader.loadLicense()).isNull();

        store("stored licence text");
        try (InputStream in = licenseLoader.loadLicense()) {
            assertThat(new String(in.readAllBytes())).isEqualTo("stored licence text");
        }

        store("another licence text");
        // With two rows stored the loader gives null again, so it answers only when exactly one
        // licence exists.
        assertThat(licenseLoader.loadLicense()).isNull();
    }
}
