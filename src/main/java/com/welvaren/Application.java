/*
 * Boots the Spring context: entities are scanned in com.welvaren.domain, JPA repositories in
 * com.welvaren.repository share the activitiTransactionManager, and scheduled and asynchronous
 * methods are switched on.
 */
package com.welvaren;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the service layer: the application context with the process engine, until stopped.
 */
@SpringBootApplication
@EntityScan("com.welvaren.domain")
@EnableJpaRepositories(basePackages = "com.welvaren.repository", transactionManagerRef = "activitiTransactionManager")
@EnableScheduling
@EnableAsync
public class Application {

    public static void main(String[] args) {
        // Command-line arguments reach Spring's environment, so --name=value arguments override
        // configured properties.
        SpringApplication.run(Application.class, args);
    }
}
