/*
 * Step bean with a recipient, a subject and a text. The recipient is typed as the base
 * EmailStepRecipient, so after a JSON read it may be a single-user, multi-user or base instance,
 * depending on its "type".
 */
package com.welvaren.model.editor.kickstart;

/**
 * Sends an e-mail to the recipient.
 */
public class EmailStepDefinition extends StepDefinition {

    /**
     * Check the kind with the is...Recipient methods before calling as...Recipient, since those
     * casts throw on the wrong kind.
     */
    protected EmailStepRecipient recipient;
    protected String subject;
    protected String emailText;

    public EmailStepRecipient getRecipient() {
        return recipient;
    }

    public void setRecipient(EmailStepRecipient recipient) {
        this.recipient = recipient;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

}
