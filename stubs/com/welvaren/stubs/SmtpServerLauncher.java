/*
 * Not a stand-in for missing code: starts a real GreenMail SMTP server
 * (com.icegreen:greenmail 1.6.15, on the classpath) on localhost, at the port that
 * spring.mail.port names, when email.server.embedded=true. It stops with the application
 * context. The start and the tests use it as the mail server that JavaMailSender
 * (Spring Boot's spring.mail.* settings) sends to.
 */
package com.welvaren.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "email.server.embedded", havingValue = "true")
public class SmtpServerLauncher {

    private static final Logger log = LoggerFactory.getLogger(SmtpServerLauncher.class);

    @Value("${spring.mail.port}")
    protected int port;

    protected GreenMail greenMail;

    @PostConstruct
    public void start() {
        greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        log.info("SMTP server started on localhost:{}", port);
    }

    @PreDestroy
    public void stop() {
        if (greenMail != null) {
            greenMail.stop();
            log.info("SMTP server on localhost:{} stopped", port);
        }
    }

    /**
     * Every message the server has received so far, for the tests to read.
     */
    public MimeMessage[] getReceivedMessages() {
        return greenMail.getReceivedMessages();
    }
}
