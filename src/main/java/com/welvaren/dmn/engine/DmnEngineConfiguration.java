package com.welvaren.dmn.engine;

import com.welvaren.api.engine.DmnEngineConfigurationConfigurer;

import java.util.List;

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

    /** Called with this configuration (data source set) before the repositories are built on it. */
    @Autowired(required = false)
    protected List<DmnEngineConfigurationConfigurer> configurers;

    protected DmnRepositoryManager dmnRepositoryManager;

    @PostConstruct
    public void init() {
        if (configurers != null) {
            for (DmnEngineConfigurationConfigurer configurer : configurers) {
                configurer.dmnEngineConfigurationInitialized(this);
            }
        }
        dmnRepositoryManager = new DmnRepositoryManager(new JdbcTemplate(dataSource));
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DmnRepositoryManager getDmnRepositoryManager() {
        return dmnRepositoryManager;
    }
}
