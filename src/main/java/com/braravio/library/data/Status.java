package com.braravio.library.data;

/**
 * The status block of a response.
 */
public class Status {

    private int statusCode;
    private String statusMessage;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
