package com.welvaren.conf;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ui.freemarker.FreeMarkerConfigurationFactoryBean;

/**
 * The FreeMarker configuration that renders the email templates. The system templates are read
 * from the classpath folder email-templates/. Spring Boot only makes one outside a web
 * application, so it is declared here; Boot's own then backs off.
 */
@Configuration
public class EmailConfiguration {

    @Bean
    public FreeMarkerConfigurationFactoryBean freemarkerConfig() {
        FreeMarkerConfigurationFactoryBean factory = new FreeMarkerConfigurationFactoryBean();
        factory.setTemplateLoaderPath("classpath:/email-templates/");
        factory.setDefaultEncoding("UTF-8");
        return factory;
    }
}
