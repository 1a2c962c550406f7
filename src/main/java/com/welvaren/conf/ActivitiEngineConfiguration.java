package com.welvaren.conf;

import com.welvaren.api.engine.ProcessEngineConfigurationConfigurer;
import com.welvaren.scripting.CustomJuelScriptEngineFactory;

import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.cfg.AbstractProcessEngineConfigurator;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.el.ExpressionManager;
import org.activiti.engine.runtime.Clock;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The process engine on the application's DataSource, sharing one transaction manager with JPA.
 */
@Configuration
public class ActivitiEngineConfiguration {

    @Bean(name = {"activitiTransactionManager", "transactionManager"})
    public JpaTransactionManager activitiTransactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean(name = "activitiTransactionTemplate")
    public TransactionTemplate activitiTransactionTemplate(@Qualifier("activitiTransactionManager") PlatformTransactionManager transactionManager) {
        return new TransactionTemplate(transactionManager);
    }

    @Bean
    public SpringProcessEngineConfiguration processEngineConfiguration(DataSource dataSource,
            @Qualifier("activitiTransactionManager") PlatformTransactionManager transactionManager,
            List<ProcessEngineConfigurationConfigurer> configurers) {
        SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
        configuration.setDataSource(dataSource);
        configuration.setTransactionManager(transactionManager);
        configuration.setDatabaseSchemaUpdate(SpringProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
        configuration.setAsyncExecutorActivate(true);
        configuration.setHistory("full");
        configuration.addConfigurator(new AbstractProcessEngineConfigurator() {
            @Override
            public void configure(ProcessEngineConfigurationImpl engineConfiguration) {
                engineConfiguration.getScriptingEngines().addScriptEngineFactory(new CustomJuelScriptEngineFactory());
            }
        });
        for (ProcessEngineConfigurationConfigurer configurer : configurers) {
            configurer.processEngineConfigurationInitialized(configuration);
        }
        return configuration;
    }

    @Bean
    public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration processEngineConfiguration) {
        ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setProcessEngineConfiguration(processEngineConfiguration);
        return factoryBean;
    }

    @Bean
    public RepositoryService repositoryService(ProcessEngine processEngine) {
        return processEngine.getRepositoryService();
    }

    @Bean
    public RuntimeService runtimeService(ProcessEngine processEngine) {
        return processEngine.getRuntimeService();
    }

    @Bean
    public TaskService taskService(ProcessEngine processEngine) {
        return processEngine.getTaskService();
    }

    @Bean
    public HistoryService historyService(ProcessEngine processEngine) {
        return processEngine.getHistoryService();
    }

    @Bean
    public ManagementService managementService(ProcessEngine processEngine) {
        return processEngine.getManagementService();
    }

    @Bean
    public ExpressionManager expressionManager(ProcessEngine processEngine, SpringProcessEngineConfiguration processEngineConfiguration) {
        return processEngineConfiguration.getExpressionManager();
    }

    @Bean
    public Clock clock(ProcessEngine processEngine, SpringProcessEngineConfiguration processEngineConfiguration) {
        return processEngineConfiguration.getClock();
    }

    @Bean(name = {"asyncThreadPoolExecutor", "taskExecutor"})
    public ThreadPoolTaskExecutor asyncThreadPoolExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("async-");
        return executor;
    }

    @Bean(name = "taskScheduler")
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(2);
        scheduler.setThreadNamePrefix("scheduler-");
        return scheduler;
    }
}
