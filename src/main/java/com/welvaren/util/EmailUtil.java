/*
 * Checks email addresses with Commons Validator's EmailValidator built to allow local addresses,
 * and checks delimited strings of several addresses.
 */
package com.welvaren.util;

import java.util.Arrays;

import org.apache.commons.validator.routines.EmailValidator;

public final class EmailUtil {

    private static final EmailValidator validator = EmailValidator.getInstance(true);

    private EmailUtil() { }

    public static boolean validEmail(String email) {
        // Surrounding whitespace is trimmed before validation.
        return (email == null) ? false : validator.isValid(email.trim());
    }

    public static boolean validEmails(String[] emails) {

        if(null == emails || emails.length == 0) {
            return false;
        }

        for(String email : emails) {
           if (!validEmail(email)) {
               return false;
           }
        }

        return true;
    }

    public static boolean validEmails(String emailsString) {

        if(null == emailsString) {
            return false;
        }

        String[] emails = emailsString.split("[;|<>,]");
        emails = Arrays.stream(emails).filter(email -> (email.contains("@"))).toArray(String[]::new);

        return validEmails(emails);
    }

    public static boolean validEmailsInExpression(String emailsString) {

        if(null == emailsString) {
            return false;
        }

        // Pieces containing $ are treated as expressions and not validated; if every piece is an
        // expression, the result is true.
        String[] expressionEmails = emailsString.split(";|,");
        String[] emails = Arrays.stream(expressionEmails).filter(email -> (!email.contains("$"))).toArray(String[]::new);

        if (emails.length == 0) {
            return true;
        }

        return validEmails(emails);
    }

    public static boolean containsOneEmail(String emailsString) {
        if(null == emailsString || emailsString.isBlank()) {
            return false;
        }

        String[] emails = emailsString.split(";|,");

        return emails.length == 1;
    }
}
