package com.garrafen.toolbox.webservice;

/**
 * The error the web service answers with a failed request.
 */
public class ServiceError {
    private int code;
    private String message;

    public String getMessage() {
        return message;
    }
}
