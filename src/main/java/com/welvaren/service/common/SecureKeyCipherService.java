package com.welvaren.service.common;

import com.welvaren.conf.EncryptionProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Encrypts the secrets kept in the database (repository secrets, account credentials, endpoint
 * passwords) with AES in CBC mode. The key is the UTF-8 bytes of security.encryption.secret (16,
 * 24 or 32 bytes) and the initialisation vector those of security.encryption.ivspec (16 bytes); see
 * {@link EncryptionProperties} for the older keys that are still read. Encrypted text is Base64.
 */
@Service
public class SecureKeyCipherService {

    protected static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    @Autowired
    protected Environment environment;

    protected SecretKeySpec key;
    protected IvParameterSpec iv;

    /**
     * Reads the settings at startup, so a missing or wrongly sized key or vector stops the start.
     */
    @PostConstruct
    protected void init() {
        EncryptionProperties encryptionProperties = new EncryptionProperties(environment);
        byte[] keyBytes = encryptionProperties.getSecret().getBytes(StandardCharsets.UTF_8);
        byte[] ivBytes = encryptionProperties.getInitialisationVector().getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
            throw new IllegalStateException("security.encryption.secret must be 16, 24 or 32 bytes long, not " + keyBytes.length);
        }
        if (ivBytes.length != 16) {
            throw new IllegalStateException("security.encryption.ivspec must be 16 bytes long, not " + ivBytes.length);
        }
        key = new SecretKeySpec(keyBytes, "AES");
        iv = new IvParameterSpec(ivBytes);
    }

    /**
     * Null stays null.
     */
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt value", e);
        }
    }

    /**
     * Null stays null. Text that was not made by {@link #encrypt(String)} with the same settings
     * throws IllegalStateException.
     */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not decrypt value", e);
        }
    }
}
