package com.garrafen.toolbox.webservice.devices;

/**
 * The web service's answer to a device insert: the device as it stands now.
 */
public class DeviceCreateResponse {
    private ScripTouchDevice device;

    public ScripTouchDevice getDevice() {
        return device;
    }
}
