package com.welvaren.dmn.engine.impl.audit;

/**
 * The result of evaluating one condition (input entry) or conclusion (output entry) of a rule,
 * identified by the entry's id.
 */
public class ExpressionExecution {

    protected String id;
    protected Object result;

    public ExpressionExecution() {
    }

    public ExpressionExecution(String id, Object result) {
        this.id = id;
        this.result = result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
