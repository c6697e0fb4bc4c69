package com.garrafen.proscript;

import com.garrafen.proscript.input.MagneticCardSwipe;

import java.awt.image.BufferedImage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The state of one simulated pad, behind all of its Device handles. Guarded by the pad's own lock.
 */
final class Pad {
    static final int TABLE_LENGTH = 128;
    static final long PROSCRIPT_MODE = 0x10000L;

    final String path;
    final String model;
    final int vendorId;
    final int productId;
    final String uuid;
    final Version version;
    final Capabilities capabilities;
    final Display display;
    final BlockingQueue<MagneticCardSwipe> input = new LinkedBlockingQueue<>();
    private final OutputConfiguration factoryOutput = new OutputConfiguration(PROSCRIPT_MODE | 0x3, 100, 0, 0);
    private final byte[] factoryCalibration = {0, 0, 0, 0, 1, 0, 1, 0};
    volatile boolean plugged = true;
    String serialNumber;
    OutputConfiguration output = new OutputConfiguration(factoryOutput);
    PeripheralConfiguration peripheral = new PeripheralConfiguration(4);
    final Screen[] screens = {new Screen(60), new Screen(60), new Screen(60)};
    int screenIndex;
    DisplaySettings displaySettings = new DisplaySettings(128, 128);
    byte[] calibration = factoryCalibration.clone();
    boolean calibrating;
    boolean tuning;
    int runMode = 2;
    byte[] errorCorrectionTable = new byte[TABLE_LENGTH];
    BufferedImage pixels;

    Pad(String path, String model, int productId, String uuid, String serialNumber, Version version, Capabilities capabilities, Display display) {
        this.path = path;
        this.model = model;
        this.vendorId = 0x2d3a;
        this.productId = productId;
        this.uuid = uuid;
        this.serialNumber = serialNumber;
        this.version = version;
        this.capabilities = capabilities;
        this.display = display;
        pixels = blank();
    }

    /** A blank display, or none for a pad without one. */
    BufferedImage blank() {
        return display.getWidth() == 0 ? null : new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
    }

    /** The factory output configuration in ProScript or EasyScript mode. */
    OutputConfiguration mode(boolean proscript) {
        OutputConfiguration c = factoryOutput();
        c.outputReport = proscript ? c.outputReport | PROSCRIPT_MODE : c.outputReport & ~PROSCRIPT_MODE;
        return c;
    }

    OutputConfiguration factoryOutput() {
        return new OutputConfiguration(factoryOutput);
    }

    /** What a firmware update leaves behind: the factory output configuration and calibration. */
    synchronized void restoreFactory() {
        output = factoryOutput();
        calibration = factoryCalibration.clone();
    }
}
