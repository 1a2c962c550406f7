/*
 * Spring component whose service id, google-drive, equals
 * GoogleDriveService.GOOGLE_DRIVE_SERVICE_ID; GoogleDriveService injects it as the credential
 * store of its OAuth flow.
 */
package com.welvaren.service.runtime.integration.googledrive;

import com.welvaren.service.runtime.integration.AccountDataStoreFactory;

import org.springframework.stereotype.Component;

@Component
public class GoogleDriveAccountDataStoreFactory extends AccountDataStoreFactory {

    @Override
    public String getServiceId() {
        return "google-drive";
    }
}
