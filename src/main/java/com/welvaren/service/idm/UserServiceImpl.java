/*
 * Finds, creates and updates users through the repository, hashing passwords with BCrypt before
 * they are stored. Lookups by email or external id take the lowest-id match, and status sorts the
 * rest: findActiveUser hides users that are not active, findOrCreateUserByEmail creates a pending
 * user, imports from an external store create active ones, and deactivateAccount sets an inactive
 * status instead of deleting.
 */
package com.welvaren.service.idm;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.repository.idm.UserRepository;
import com.welvaren.service.api.UserService;

import com.welvaren.service.exception.NotFoundException;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserServiceImpl implements UserService {

    @Autowired
    protected UserRepository userRepository;

    /**
     * BCrypt salts each hash, so encoding the same password twice gives different strings; a
     * stored hash can be checked only with matches, not by comparing encodings.
     */
    protected PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Override
    public User getUser(Long userId) {
        return userRepository.findById(userId).orElse(null);
    }

    @Override
    public User findUser(Long userId) {
        return getUser(userId);
    }

    @Override
    public User findActiveUser(Long userId) {
        User user = userRepository.findById(userId).orElse(null);
        // A user whose status is anything but ACTIVE, such as PENDING or INACTIVE, gives null,
        // just as an unknown id does.
        if (user != null && UserStatus.ACTIVE.equals(user.getStatus())) {
            return user;
        }
        return null;
    }

    @Override
    public User findUserByEmail(String email) {
        // Email matching ignores case, and among several matches the lowest id wins.
        return userRepository.findFirstByEmailIgnoreCaseOrderByIdAsc(email);
    }

    @Override
    @Transactional
    public User findOrCreateUserByEmail(String email) {
        User user = findUserByEmail(email);
        // A new user gets only the email and PENDING status, created in the same transaction as
        // the lookup.
        if (user == null) {
            user = new User();
            user.setEmail(email);
            user.setStatus(UserStatus.PENDING);
            user = userRepository.save(user);
        }
        return user;
    }

    @Override
    public User findUserByExternalId(String externalId) {
        return userRepository.findFirstByExternalIdOrderByIdAsc(externalId);
    }

    @Override
    public User findUserByExternalIdAndTenantId(String externalId, Long tenantId) {
        return userRepository.findFirstByExternalIdAndTenantIdOrderByIdAsc(externalId, tenantId);
    }

    @Override
    public User findUserByEmailAndTenantId(String email, Long tenantId) {
        return userRepository.findFirstByEmailIgnoreCaseAndTenantIdOrderByIdAsc(email, tenantId);
    }

    @Override
    public User save(User user) {
        return userRepository.save(user);
    }

    @Override
    @Transactional
    public void changePassword(Long userId, String password) {
        // An unknown id throws NotFoundException; only the BCrypt hash of the new password is
        // stored.
        User user = userRepository.findById(userId).orElseThrow(() -> new NotFoundException("No user with id " + userId));
        user.setPassword(passwordEncoder.encode(password));
        userRepository.save(user);
    }

    @Override
    public User createNewUserFromExternalStore(String email, String firstName, String lastName, Long tenantId, String externalId,
            String externalOriginalSrcId, Date lastSyncTimeStamp) {
        // Passes a null password, so the user is created with no password set.
        return createNewUserFromExternalStore(email, firstName, lastName, null, tenantId, externalId, externalOriginalSrcId, lastSyncTimeStamp);
    }

    @Override
    public User createNewUserFromExternalStore(String email, String firstName, String lastName, String password, Long tenantId,
            String externalId, String externalOriginalSrcId, Date lastSyncTimeStamp) {
        User user = new User();
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setTenantId(tenantId);
        user.setExternalId(externalId);
        user.setStatus(UserStatus.ACTIVE);
        user.setLastSyncTimeStamp(lastSyncTimeStamp);
        // Without a password the field is left unset rather than given a hash.
        if (password != null) {
            user.setPassword(passwordEncoder.encode(password));
        }
        return userRepository.save(user);
    }

    @Override
    public List<User> getAllUsers(int page, int size, Long tenantId) {
        // Pages are zero-based and ordered by id: page 2 with size 50 returns the tenant's 101st
        // to 150th users in id order.
        return userRepository.findByTenantId(tenantId, PageRequest.of(page, size, Sort.by("id")));
    }

    @Override
    @Transactional
    public void deactivateAccount(Long userId) {
        // An unknown id is ignored; a found user keeps its row, now with INACTIVE status.
        userRepository.findById(userId).ifPresent(user -> {
            user.setStatus(UserStatus.INACTIVE);
            userRepository.save(user);
        });
    }

    @Override
    public User findUserByExternalIdIgnoreCase(String externalId) {
        return userRepository.findFirstByExternalIdIgnoreCaseOrderByIdAsc(externalId);
    }
}
