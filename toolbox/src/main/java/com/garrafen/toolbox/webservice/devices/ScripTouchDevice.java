package com.garrafen.toolbox.webservice.devices;

/**
 * A pad registered with the web service; the service gives it its UUID.
 */
public class ScripTouchDevice {
    private String uuid;
    private String serialNumber;
    private int product;
    private String firmwareVersion;

    // For Gson, which sets the fields itself.
    private ScripTouchDevice() {
    }

    public ScripTouchDevice(String serialNumber, int product, String firmwareVersion) {
        this.serialNumber = serialNumber;
        this.product = product;
        this.firmwareVersion = firmwareVersion;
    }

    public String getUuid() {
        return uuid;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
