/*
 * Stand-in for the licence library's CustomLicenseLoader (a commercial library that no registry serves).
 * It is only the interface that DatabaseLicenseLoader implements: it validates nothing and accepts no licence.
 */
package com.alfresco.license;

import java.io.InputStream;

public interface CustomLicenseLoader {

    InputStream loadLicense();

}
