package com.garrafen.proscript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the pad library's device manager. It simulates two pads: one with a display, a card
 * reader and screens resources, and one with none of these. Plugs and unplugs are told to the
 * listeners on the stand-in's own thread.
 */
public final class DeviceManager {
    static final List<Pad> PADS = List.of(
            new Pad("/sim/pad0", "Simulated pad with display", 0x0101, "6f1c2d4e-0000-4000-8000-000000000001", "SIM0001",
                    new Version("2.4.0", "PSC100", "PSC101"), new Capabilities(1, 0x81, true), new Display(320, 240)),
            new Pad("/sim/pad1", "Simulated pad", 0x0102, "6f1c2d4e-0000-4000-8000-000000000002", "SIM0002",
                    new Version("1.7.3", "PSC200", "PSC201"), new Capabilities(0, 0, false), new Display(0, 0)));
    private static final List<DeviceNotificationListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ProScript stand-in events");
        thread.setDaemon(true);
        return thread;
    });

    static {
        if (System.getProperty(Hardware.CONSOLE_PROPERTY) != null)
            Hardware.startConsole();
    }

    private DeviceManager() {
    }

    /** A new handle for each plugged pad. */
    public static List<Device> getAttachedDevices() throws IOException {
        List<Device> devices = new ArrayList<>();

        for (Pad pad : PADS)
            if (pad.plugged)
                devices.add(new Device(pad));
        return devices;
    }

    public static void registerDeviceListener(DeviceNotificationListener listener) {
        LISTENERS.add(listener);
    }

    public static String getWrapperVersion() {
        return "1.0.0 (stand-in)";
    }

    public static void destroy() {
        EVENTS.shutdownNow();
    }

    static Pad pad(String path) {
        for (Pad pad : PADS)
            if (pad.path.equals(path))
                return pad;
        throw new IllegalArgumentException("No pad at " + path);
    }

    static void setPlugged(Pad pad, boolean plugged) {
        pad.plugged = plugged;
        EVENTS.execute(() -> {
            for (DeviceNotificationListener listener : LISTENERS)
                if (plugged)
                    listener.receiveDeviceAttachedNotification(pad.path, new Device(pad));
                else
                    listener.receiveDeviceDetachedNotification(pad.path, new Device(pad));
        });
    }

    /** After a firmware update: unplugged, back to factory values, and plugged again a second later. */
    static void restart(Pad pad) {
        setPlugged(pad, false);
        pad.restoreFactory();
        EVENTS.schedule(() -> setPlugged(pad, true), 1, TimeUnit.SECONDS);
    }
}
