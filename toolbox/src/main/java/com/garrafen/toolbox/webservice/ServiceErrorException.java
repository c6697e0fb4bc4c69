package com.garrafen.toolbox.webservice;

import java.io.IOException;

/**
 * A failed web service request, with the service's error as its message.
 */
public class ServiceErrorException extends IOException {

    public ServiceErrorException(ServiceError error) {
        super(error.getMessage());
    }
}
