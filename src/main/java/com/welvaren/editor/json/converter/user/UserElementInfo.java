package com.welvaren.editor.json.converter.user;

/**
 * Names under which a task stores the user it acts for: the extension elements with the user's
 * e-mail, full name and external id, and the field holding the user id expression.
 */
public class UserElementInfo {

    private final ElementDescriptor emailDescriptor;
    private final ElementDescriptor fullUserNameDescriptor;
    private final ElementDescriptor externalIdDescriptor;
    private final ElementDescriptor userIdExpressionDescriptor;

    /**
     * @param elementPrefix prefix of the extension element names, e.g. "account-user"
     * @param userIdExpressionKey name of the field with the user id expression
     */
    protected UserElementInfo(String elementPrefix, String userIdExpressionKey) {
        this.emailDescriptor = new ElementDescriptor(elementPrefix + "-info-email");
        this.fullUserNameDescriptor = new ElementDescriptor(elementPrefix + "-info-fullname");
        this.externalIdDescriptor = new ElementDescriptor(elementPrefix + "-info-externalid");
        this.userIdExpressionDescriptor = new ElementDescriptor(userIdExpressionKey);
    }

    public ElementDescriptor getEmailDescriptor() {
        return emailDescriptor;
    }

    public ElementDescriptor getFullUserNameDescriptor() {
        return fullUserNameDescriptor;
    }

    public ElementDescriptor getExternalIdDescriptor() {
        return externalIdDescriptor;
    }

    public ElementDescriptor getUserIdExpressionDescriptor() {
        return userIdExpressionDescriptor;
    }

    public static class ElementDescriptor {

        private final String xmlKey;

        public ElementDescriptor(String xmlKey) {
            this.xmlKey = xmlKey;
        }

        public String getXmlKey() {
            return xmlKey;
        }
    }
}
