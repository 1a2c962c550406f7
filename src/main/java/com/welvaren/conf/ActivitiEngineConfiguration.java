/*
 * Builds the process engine on the application's data source and publishes its services as beans.
 * The JPA transaction manager comes first. processEngineConfiguration then gathers the data
 * source, that manager, the service task parse handler with its six lazily injected behaviors, and
 * every ProcessEngineConfigurationConfigurer bean. processEngine turns the finished configuration
 * into the engine, and the service beans, the expression manager and the clock are all read from
 * that one engine or its configuration. Two thread pools for Spring's async and scheduled work are
 * declared alongside.
 */
package com.welvaren.conf;

import com.welvaren.api.engine.ProcessEngineConfigurationConfigurer;
import com.welvaren.runtime.activiti.bean.AlfrescoActionActivityBehavior;
import com.welvaren.runtime.activiti.bean.AlfrescoGetMetadataActivityBehavior;
import com.welvaren.runtime.activiti.bean.AlfrescoPublishActivityBehavior;
import com.welvaren.runtime.activiti.bean.AlfrescoPutMetadataActivityBehavior;
import com.welvaren.runtime.activiti.bean.BoxStepActivityBehavior;
import com.welvaren.runtime.activiti.bean.GoogleDriveStepActivityBehavior;
import com.welvaren.runtime.activiti.bean.ServiceTaskParseHandlerForPublishTasks;
import com.welvaren.scripting.CustomJuelScriptEngineFactory;

import java.util.ArrayList;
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
import org.activiti.engine.impl.asyncexecutor.DefaultJobManager;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.cfg.TransactionState;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.el.ExpressionManager;
import org.activiti.engine.impl.jobexecutor.AsyncJobAddedNotification;
import org.activiti.engine.impl.persistence.entity.JobEntity;
import org.activiti.engine.runtime.Clock;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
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

    /**
     * Registered under two names, so that the engine, which asks for activitiTransactionManager,
     * and any code that looks up the default name transactionManager get the same instance. JPA
     * work and engine work in one transaction therefore commit or roll back together.
     */
    @Bean(name = {"activitiTransactionManager", "transactionManager"})
    public JpaTransactionManager activitiTransactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    /**
     * A template on the same manager, for running code inside a transaction programmatically.
     */
    @Bean(name = "activitiTransactionTemplate")
    public TransactionTemplate activitiTransactionTemplate(@Qualifier("activitiTransactionManager") PlatformTransactionManager transactionManager) {
        return new TransactionTemplate(transactionManager);
    }

    @Bean
    public SpringProcessEngineConfiguration processEngineConfiguration(DataSource dataSource,
            @Qualifier("activitiTransactionManager") PlatformTransactionManager transactionManager,
            List<ProcessEngineConfigurationConfigurer> configurers, org.springframework.core.env.Environment environment,
            ServiceTaskParseHandlerForPublishTasks serviceTaskParseHandler,
            // lazy: the behaviors need the engine's services, which need this configuration
            @Lazy BoxStepActivityBehavior boxStepActivityBehavior, @Lazy GoogleDriveStepActivityBehavior googleDriveStepActivityBehavior,
            @Lazy AlfrescoPublishActivityBehavior alfrescoPublishActivityBehavior,
            @Lazy AlfrescoGetMetadataActivityBehavior alfrescoGetMetadataActivityBehavior,
            @Lazy AlfrescoPutMetadataActivityBehavior alfrescoPutMetadataActivityBehavior,
            @Lazy AlfrescoActionActivityBehavior alfrescoActionActivityBehavior) {
        SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
        // The handler receives Spring's lazy proxies here; each real behavior bean is only created
        // when the handler first calls it, by which time the engine exists.
        serviceTaskParseHandler.setBoxStepActivityBehavior(boxStepActivityBehavior);
        serviceTaskParseHandler.setGoogleDriveStepActivityBehavior(googleDriveStepActivityBehavior);
        serviceTaskParseHandler.setAlfrescoPublishActivityBehavior(alfrescoPublishActivityBehavior);
        serviceTaskParseHandler.setAlfrescoGetMetadataActivityBehavior(alfrescoGetMetadataActivityBehavior);
        serviceTaskParseHandler.setAlfrescoPutMetadataActivityBehavior(alfrescoPutMetadataActivityBehavior);
        serviceTaskParseHandler.setAlfrescoActionActivityBehavior(alfrescoActionActivityBehavior);
        // replaces the engine's own service task handler (same handled type)
        configuration.setCustomDefaultBpmnParseHandlers(new ArrayList<>(List.of(serviceTaskParseHandler)));
        configuration.setDataSource(dataSource);
        configuration.setTransactionManager(transactionManager);
        // Lets the engine create or upgrade its tables at startup instead of failing when they are
        // missing or out of date.
        configuration.setDatabaseSchemaUpdate(SpringProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
        // Starts the async executor together with the engine, so async continuations and timers
        // run without a separate start call.
        configuration.setAsyncExecutorActivate(true);
        // A new async job goes to the executor once its transaction has committed. The engine's own
        // manager hands it on when the command closes, before Spring commits, so the executor could
        // miss the job and leave it locked until the lock expires.
        configuration.setJobManager(new DefaultJobManager() {
            @Override
            protected void hintAsyncExecutor(JobEntity job) {
                // Registers a listener on the current command's transaction context that fires
                // only in the COMMITTED state, so a job whose transaction rolls back is not handed
                // to the executor.
                Context.getTransactionContext().addTransactionListener(TransactionState.COMMITTED,
                        new AsyncJobAddedNotification(job, getAsyncExecutor())::closed);
            }
        });
        // The full level keeps every activity and variable change in the history tables, the most
        // complete and heaviest setting.
        configuration.setHistory("full");
        // mail tasks (e-mail steps) send through the application's SMTP server
        configuration.setMailServerHost(environment.getProperty("spring.mail.host", "localhost"));
        // The port property is converted to Integer and falls back to 25 when unset, as the host
        // falls back to localhost.
        configuration.setMailServerPort(environment.getProperty("spring.mail.port", Integer.class, 25));
        // A configurator runs while the engine is being built and receives the engine
        // configuration with its scripting engines, so the custom JUEL script engine factory is
        // added there.
        configuration.addConfigurator(new AbstractProcessEngineConfigurator() {
            @Override
            public void configure(ProcessEngineConfigurationImpl engineConfiguration) {
                engineConfiguration.getScriptingEngines().addScriptEngineFactory(new CustomJuelScriptEngineFactory());
            }
        });
        // Each configurer runs after all the settings above, so whatever it sets wins; in the
        // isolated tenancy setup this is where the UUID id generator and the tenant-aware async
        // executor replace the defaults.
        for (ProcessEngineConfigurationConfigurer configurer : configurers) {
            configurer.processEngineConfigurationInitialized(configuration);
        }
        return configuration;
    }

    @Bean
    public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration processEngineConfiguration) {
        // The factory bean builds the ProcessEngine from the configuration; beans that ask for a
        // ProcessEngine receive the built engine, not the factory.
        ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setProcessEngineConfiguration(processEngineConfiguration);
        return factoryBean;
    }

    /**
     * Each service bean is taken from the one engine, so all callers share the engine's own
     * instances.
     */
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

    /**
     * Taking the engine as a parameter makes Spring build it first, so the configuration's
     * expression manager, like the clock below, is initialised before it is read.
     */
    @Bean
    public ExpressionManager expressionManager(ProcessEngine processEngine, SpringProcessEngineConfiguration processEngineConfiguration) {
        return processEngineConfiguration.getExpressionManager();
    }

    @Bean
    public Clock clock(ProcessEngine processEngine, SpringProcessEngineConfiguration processEngineConfiguration) {
        return processEngineConfiguration.getClock();
    }

    /**
     * Two names: asyncThreadPoolExecutor for the tenancy wrapper that asks for it by qualifier,
     * and taskExecutor, the name Spring's async support looks for by default. Only the thread name
     * prefix is set; the pool sizes keep the ThreadPoolTaskExecutor defaults.
     */
    @Bean(name = {"asyncThreadPoolExecutor", "taskExecutor"})
    public ThreadPoolTaskExecutor asyncThreadPoolExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("async-");
        return executor;
    }

    @Bean(name = "taskScheduler")
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Two threads, so one long-running scheduled task does not hold back all the others.
        scheduler.setPoolSize(2);
        scheduler.setThreadNamePrefix("scheduler-");
        return scheduler;
    }
}
