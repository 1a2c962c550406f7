package com.welvaren.service.idm;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.repository.idm.UserRepository;
import com.welvaren.service.api.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserServiceImpl implements UserService {

    @Autowired
    protected UserRepository userRepository;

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
        if (user != null && UserStatus.ACTIVE.equals(user.getStatus())) {
            return user;
        }
        return null;
    }

    @Override
    public User findUserByEmail(String email) {
        return userRepository.findFirstByEmailIgnoreCaseOrderByIdAsc(email);
    }

    @Override
    @Transactional
    public User findOrCreateUserByEmail(String email) {
        User user = findUserByEmail(email);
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
}
