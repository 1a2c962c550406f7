package com.welvaren.service.idm;

import com.welvaren.domain.idm.User;
import com.welvaren.repository.idm.UserRepository;
import com.welvaren.service.api.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

    @Autowired
    protected UserRepository userRepository;

    @Override
    public User getUser(Long userId) {
        return userRepository.findById(userId).orElse(null);
    }
}
