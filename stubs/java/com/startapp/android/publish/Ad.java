package com.startapp.android.publish;

/** Stand-in ad (see StartAppSDK). */
public class Ad {
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
