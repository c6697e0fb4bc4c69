package com.garrafen.proscript;

/**
 * Stand-in for the pad library's plug and unplug listener.
 */
public interface DeviceNotificationListener {

    void receiveDeviceAttachedNotification(String path, Device device);

    void receiveDeviceDetachedNotification(String path, Device device);
}
