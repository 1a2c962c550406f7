/*
 * Resolves the encryption initialisation vector and secret from Spring properties at construction
 * time. The security.encryption.* keys take precedence, and the security.useraccount.credentials*
 * keys act as a fallback. The results are held in mutable fields that getters and setters expose.
 */
package com.welvaren.conf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;

public class EncryptionProperties {

  private static Logger logger = LoggerFactory.getLogger(EncryptionProperties.class);

  protected String initialisationVector;
  protected String secret;

  public EncryptionProperties(PropertyResolver environment) {
    String userAccountInitialisationVector = environment.getProperty("security.useraccount.credentialsIVSpec");
    String userAccountSecret = environment.getProperty("security.useraccount.credentialsSecretSpec");

    // Without the legacy key the new key is mandatory: getRequiredProperty throws
    // IllegalStateException if it is missing, so construction fails.
    if (userAccountInitialisationVector == null) {
      initialisationVector = environment.getRequiredProperty("security.encryption.ivspec");
    } else {
      // If both properties are set, log warning and use the proper location in the config
      initialisationVector = environment.getProperty("security.encryption.ivspec", userAccountInitialisationVector);
      // The legacy value only serves as the default, so when both keys are set the new key wins;
      // the warning fires only when the two values differ, and setting both to the same string
      // logs nothing.
      if (!initialisationVector.equals(userAccountInitialisationVector)) {
        logger.warn("Both security.useraccount.credentialsIVSpec and security.encryption.ivspec have been set in the properties, ignoring the 'security.useraccount.credentialsIVSpec' setting.");
      }
    }

    // The secret follows the same precedence and failure rules as the initialisation vector.
    if (userAccountSecret == null) {
      secret = environment.getRequiredProperty("security.encryption.secret");
    } else {
      // If both properties are set, log warning and use the proper location in the config
      secret = environment.getProperty("security.encryption.secret", userAccountSecret);
      if (!secret.equals(userAccountSecret)) {
        logger.warn("Both security.useraccount.credentialsSecretSpec and security.encryption.secret have been set in the properties, ignoring the 'security.useraccount.credentialsSecretSpec' setting.");
      }
    }
  }

  public String getInitialisationVector() {
    return initialisationVector;
  }

  public void setInitialisationVector(String initialisationVector) {
    this.initialisationVector = initialisationVector;
  }

  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

}
