/*
 * Builds a persistent-login record from two independently drawn random strings, stamps it with the
 * current time and saves it in one call.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.PersistentToken;
import com.welvaren.repository.idm.PersistentTokenRepository;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Issues persistent logins: a random series and token value per login, stored with the user,
 * tenant, address and agent they were issued to.
 */
@Service
@Transactional("activitiTransactionManager")
public class PersistentTokenService {

    /**
     * 16 bytes give 22 URL-safe Base64 characters once the padding is dropped, usable in a URL
     * without escaping.
     */
    private static final int TOKEN_BYTES = 16;

    private final SecureRandom random = new SecureRandom();

    @Autowired
    protected PersistentTokenRepository persistentTokenRepository;

    public PersistentToken createToken(Long userId, Long tenantId, String remoteAddress, String userAgent) {
        PersistentToken token = new PersistentToken();
        // Series and token value come from separate draws, so neither can be worked out from the
        // other.
        token.setSeries(newValue());
        token.setTokenValue(newValue());
        token.setTokenDate(new Date());
        token.setUserId(userId);
        token.setTenantId(tenantId);
        token.setIpAddress(remoteAddress);
        token.setUserAgent(userAgent);
        return persistentTokenRepository.save(token);
    }

    protected String newValue() {
        byte[] bytes = new byte[TOKEN_BYTES];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
