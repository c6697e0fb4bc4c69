package com.garrafen.proscript;

import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.garrafen.proscript.input.MagneticCardSwipe;

/**
 * Acts as the simulated pads' hardware: plugs and unplugs them, swipes cards and shows what their
 * displays show. Tests call it directly; with the system property proscript.console set, it also
 * reads lines from standard input: "unplug PATH", "plug PATH" and "swipe PATH TRACK1|TRACK2|TRACK3".
 */
public final class Hardware {
    static final String CONSOLE_PROPERTY = "proscript.console";

    private Hardware() {
    }

    public static void unplug(String path) {
        DeviceManager.setPlugged(DeviceManager.pad(path), false);
    }

    public static void plug(String path) {
        DeviceManager.setPlugged(DeviceManager.pad(path), true);
    }

    public static void swipe(String path, String track1, String track2, String track3) {
        DeviceManager.pad(path).input.add(new MagneticCardSwipe(track1, track2, track3));
    }

    /** A copy of the pixels on the pad's display, or null for a pad without one. */
    public static Raster display(String path) {
        Pad pad = DeviceManager.pad(path);

        synchronized (pad) {
            return pad.pixels == null ? null : pad.pixels.getData();
        }
    }

    static void startConsole() {
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null;) {
                    String[] words = line.trim().split("\\s+", 3);

                    try {
                        if (words[0].equals("unplug"))
                            unplug(words[1]);
                        else if (words[0].equals("plug"))
                            plug(words[1]);
                        else if (words[0].equals("swipe")) {
                            String[] tracks = (words[2] + "||").split("\\|", -1);
                            swipe(words[1], tracks[0], tracks[1], tracks[2]);
                        } else
                            System.err.println("Unknown command: " + line);
                    } catch (RuntimeException e) {
                        System.err.println("Can't do " + line + ": " + e);
                    }
                }
            } catch (IOException e) {
                System.err.println("The console stopped: " + e);
            }
        }, "ProScript stand-in console");
        console.setDaemon(true);
        console.start();
    }
}
