package com.welvaren.model.editor;

/**
 * The outcome of a data source check: whether a connection was opened, else the error message.
 */
public class DataSourceCheckResultRepresentation {

    protected boolean connected;
    protected String errorMessage;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
