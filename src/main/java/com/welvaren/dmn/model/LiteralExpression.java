package com.welvaren.dmn.model;

/**
 * An input expression or an output entry, e.g. "amount" or "'approved'".
 */
public class LiteralExpression extends Expression {

    protected String typeRef;

    public String getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(String typeRef) {
        this.typeRef = typeRef;
    }
}
