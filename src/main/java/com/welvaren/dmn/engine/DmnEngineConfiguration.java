package com.welvaren.dmn.engine;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The DMN engine's configuration: the data source of the DMN tables (the application's own, whose
 * schema Liquibase creates) and the repositories over it.
 */
@Component
public class DmnEngineConfiguration {

    @Autowired
    protected DataSource dataSource;

    protected DmnRepositoryManager dmnRepositoryManager;

    @PostConstruct
    public void init() {
        dmnRepositoryManager = new DmnRepositoryManager(new JdbcTemplate(dataSource));
    }

    public DmnRepositoryManager getDmnRepositoryManager() {
        return dmnRepositoryManager;
    }
}
