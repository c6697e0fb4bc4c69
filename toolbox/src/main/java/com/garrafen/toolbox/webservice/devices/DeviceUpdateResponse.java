package com.garrafen.toolbox.webservice.devices;

/**
 * The web service's answer to a device update: the device as it stands now.
 */
public class DeviceUpdateResponse {
    private ScripTouchDevice device;

    public ScripTouchDevice getDevice() {
        return device;
    }
}
