package com.garrafen.proscript;

import com.garrafen.proscript.input.MagneticCardSwipe;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the pad library's device handle. Each handle is opened before use; the pad's state
 * lives in its Pad, shared by all of its handles. Getters return copies, and a change counts once
 * it is written back.
 */
public final class Device {
    private final Pad pad;
    private final List<AbstractInputListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    Device(Pad pad) {
        this.pad = pad;
    }

    private interface Call<T> {
        T on(Pad pad) throws IOException;
    }

    /** Runs a call on the pad's state under its lock, once the handle is open and the pad plugged. */
    private <T> T call(Call<T> call) throws IOException {
        Pad p = pad();

        synchronized (p) {
            return call.on(p);
        }
    }

    private Pad pad() throws IOException {
        if (!open)
            throw new IOException("The handle of " + pad.path + " is not open");
        if (!pad.plugged)
            throw new IOException("The pad " + pad.path + " is unplugged");
        return pad;
    }

    public String getPath() {
        return pad.path;
    }

    public String getManufacturer() {
        return "Garrafen";
    }

    public String getModel() {
        return pad.model;
    }

    public int getVendorId() {
        return pad.vendorId;
    }

    public int getProductId() {
        return pad.productId;
    }

    public Capabilities getCapabilities() {
        return pad.capabilities;
    }

    public void open() throws IOException {
        if (!pad.plugged)
            throw new IOException("The pad " + pad.path + " is unplugged");
        open = true;
    }

    public void close() throws IOException {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void registerInputListener(AbstractInputListener listener) {
        listeners.add(listener);
    }

    /**
     * Waits briefly for the pad's next input and hands a card swipe to the input listeners. A read
     * that was waiting fails once the handle is closed.
     */
    public void read() throws IOException {
        try {
            MagneticCardSwipe swipe = pad().input.poll(50, TimeUnit.MILLISECONDS);

            pad();

            if (swipe != null)
                for (AbstractInputListener listener : listeners)
                    listener.recieveMagneticStripEvent(swipe);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getUuidString() throws IOException {
        return pad().uuid;
    }

    public Version getVersionInfo() throws IOException {
        return pad().version;
    }

    public String getSerialNumber() throws IOException {
        return call(p -> p.serialNumber);
    }

    public void setSerialNumber(String serialNumber) throws IOException {
        call(p -> p.serialNumber = serialNumber);
    }

    public void setRunMode(int runMode) throws IOException {
        call(p -> p.runMode = runMode);
    }

    public OutputConfiguration getOutputConfiguration() throws IOException {
        return call(p -> new OutputConfiguration(p.output));
    }

    public void setOutputConfiguration(OutputConfiguration config) throws IOException {
        call(p -> p.output = config.loadFactorySettings ? p.factoryOutput() : new OutputConfiguration(config));
    }

    /** The factory output in ProScript mode, or with false in EasyScript mode. */
    public void setProscriptMode(boolean proscript) throws IOException {
        call(p -> p.output = p.mode(proscript));
    }

    /** The factory output in EasyScript mode, or with false in ProScript mode. */
    public void setEasyscriptMode(boolean easyscript) throws IOException {
        call(p -> p.output = p.mode(!easyscript));
    }

    public PeripheralConfiguration getPeripheralConfiguration() throws IOException {
        return call(p -> new PeripheralConfiguration(p.peripheral.getMagCardOutput()));
    }

    public void setPeripheralConfiguration(PeripheralConfiguration config) throws IOException {
        call(p -> p.peripheral = new PeripheralConfiguration(config.getMagCardOutput()));
    }

    public void setScreenIndex(int index) throws IOException {
        call(p -> {
            if (index < 0 || index >= p.screens.length)
                throw new IOException("No screen " + index);
            return p.screenIndex = index;
        });
    }

    public Screen getScreen() throws IOException {
        return call(p -> new Screen(p.screens[p.screenIndex].getTimeout()));
    }

    public void setScreen(Screen screen) throws IOException {
        call(p -> p.screens[p.screenIndex] = new Screen(screen.getTimeout()));
    }

    /** The simulated pad keeps its screens and regions in memory, so there is nothing to save. */
    public void saveScreensRegions(int slot) throws IOException {
        pad();
    }

    /** The simulated pad shows no screen resources, only the pixels written to it. */
    public void setActiveScreen(int screen) throws IOException {
        pad();
    }

    /** The simulated pad has no regions but its default ones. */
    public void restoreDefaultRegions() throws IOException {
        pad();
    }

    /** The simulated pad keeps no last error. */
    public void clearLastError() throws IOException {
        pad();
    }

    public DisplaySettings getDisplaySettings() throws IOException {
        return call(p -> new DisplaySettings(p.displaySettings));
    }

    public void setDisplaySettings(DisplaySettings settings) throws IOException {
        call(p -> p.displaySettings = new DisplaySettings(settings));
    }

    public Display getDisplayInfo() throws IOException {
        return pad().display;
    }

    /** Draws the image on the display, or refuses one that does not fit it. */
    public void writeImage(int x, int y, BufferedImage image) throws IOException {
        call(p -> {
            if (x < 0 || y < 0 || x + image.getWidth() > p.display.getWidth() || y + image.getHeight() > p.display.getHeight())
                throw new IOException("The image does not fit the " + p.display.getWidth() + "x" + p.display.getHeight() + " display");
            return p.pixels.createGraphics().drawImage(image, x, y, null);
        });
    }

    public void clearScreen() throws IOException {
        call(p -> p.pixels = p.blank());
    }

    public byte[] getCalibrationData() throws IOException {
        return call(p -> p.calibration.clone());
    }

    public void setCalibrationData(byte[] calibration) throws IOException {
        call(p -> p.calibration = calibration.clone());
    }

    public void calibrate() throws IOException {
        call(p -> p.calibrating = true);
    }

    public void cancelCalibration() throws IOException {
        call(p -> p.calibrating = false);
    }

    public CalibrationState getCalibrationState() throws IOException {
        return call(p -> new CalibrationState(p.calibrating));
    }

    public void GENIITune() throws IOException {
        call(p -> p.tuning = true);
    }

    public void GENIIAbortTune() throws IOException {
        call(p -> p.tuning = false);
    }

    public TuningStatus getGENIITuningStatus() throws IOException {
        return call(p -> new TuningStatus(p.tuning));
    }

    public byte[] getErrorCorrectionTable() throws IOException {
        return call(p -> p.errorCorrectionTable.clone());
    }

    public void setErrorCorrectionTable(byte[] table) throws IOException {
        call(p -> {
            if (table.length != Pad.TABLE_LENGTH)
                throw new IOException("An error correction table holds " + Pad.TABLE_LENGTH + " bytes, not " + table.length);
            return p.errorCorrectionTable = table.clone();
        });
    }

    public void updateFirmwareFromMot(InputStream in, FirmwareListener listener) throws IOException {
        updateFirmware(in, listener);
    }

    public void updateFirmwareFromFw(InputStream in, FirmwareListener listener) throws IOException {
        updateFirmware(in, listener);
    }

    /** Reads the whole image, reports its writing in ten steps, then restarts the pad. */
    private void updateFirmware(InputStream in, FirmwareListener listener) throws IOException {
        pad();
        byte[] image = in.readAllBytes();

        if (image.length == 0)
            throw new IOException("The firmware file is empty");
        for (int step = 1; step <= 10; step++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Firmware update interrupted", e);
            }
            listener.progress(step * 10);
        }
        DeviceManager.restart(pad);
    }
}
