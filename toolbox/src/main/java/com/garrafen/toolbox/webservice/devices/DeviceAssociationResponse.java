package com.garrafen.toolbox.webservice.devices;

/**
 * The web service's answer to a device association: the device and its organization.
 */
public class DeviceAssociationResponse {
    private String uuid;
    private int organizationId;
}
