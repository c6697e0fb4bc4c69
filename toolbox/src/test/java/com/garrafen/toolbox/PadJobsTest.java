/*
 * Drives the pad features from the window on the two simulated pads and checks each result through
 * a separate handle from Gui.pad or through the simulated hardware. It covers the device list and
 * log at start, tabs enabled by what each pad offers, and the list following unplugging and
 * plugging. It also covers output, card and display settings, calibration and tuning modes, reset,
 * the serial number, and saving and loading the error correction table.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.proscript.Device;
import com.garrafen.proscript.Hardware;
import com.garrafen.proscript.OutputConfiguration;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PadJobsTest {
    @TempDir
    File dir;

    @AfterEach
    void disconnectAll() throws Exception {
        // The program is shared by all tests, so each one ends disconnected for the next.
        disconnect();
    }

    @Test
    void startListsBothPadsWithTabsDisabledAndLogs() throws Exception {
        Toolbox t = app();
        // Holds only if every earlier test that unplugs a pad plugs it back and waits for both, as
        // the tests below do.
        assertEquals(2, t.devices.getItemCount());
        // Five tabs, all disabled while no pad is connected.
        for (int tab = 0; tab < 5; tab++)
            assertFalse(t.tabs.isEnabledAt(tab));
        System.out.println("a line on standard output");
        String log = Files.readString(ToolboxController.getLogFile().toPath());
        // The assertion expects the line the test printed to appear in the program's log file, so
        // the program's standard output must go to that log in this JVM.
        assertTrue(log.contains(msg("toolbox.cli.initedlogging")) && log.contains("a line on standard output"));
    }

    @Test
    void connectFillsTheTabsItsPadHasAndDisconnectDisablesThem() throws Exception {
        Toolbox t = connect(PAD0);
        assertEquals(PAD0, t.path.getText());
        assertEquals("2d3a / 0101", t.usb.getText());
        assertEquals("2.4.0", t.firmware.getText());
        // Tabs follow the connected pad: PAD0 has tabs 2 and 3, and PAD1, connected below, has 1
        // and 4 but neither 2 nor 3.
        assertTrue(t.tabs.isEnabledAt(2) && t.tabs.isEnabledAt(3));
        disconnect();
        assertFalse(t.tabs.isEnabledAt(0));
        // A requested disconnect, unlike an unplug, shows no message.
        assertNull(showing(JOptionPane.class));
        connect(PAD1);
        assertTrue(t.tabs.isEnabledAt(1) && t.tabs.isEnabledAt(4));
        assertFalse(t.tabs.isEnabledAt(2) || t.tabs.isEnabledAt(3));
    }

    @Test
    void listFollowsAPadUnpluggedAndPluggedAgain() throws Exception {
        Toolbox t = app();
        Hardware.unplug(PAD1);
        waitFor(() -> t.devices.getItemCount() == 1);
        Hardware.plug(PAD1);
        waitFor(() -> t.devices.getItemCount() == 2);
    }

    @Test
    void connectedPadUnpluggedShowsTheMessageUntilAPadIsPlugged() throws Exception {
        Toolbox t = connect(PAD1);
        Hardware.unplug(PAD1);
        // Unplugging the connected pad must show the disconnected message, drop the connection and
        // disable the tabs; the message must close by itself once the pad is plugged again.
        assertEquals(msg("toolbox.disconnected.message"), waitFor(() -> showing(JOptionPane.class)).getMessage());
        waitFor(() -> t.connect.getText().equals(msg("toolbox.connect")) && !t.tabs.isEnabledAt(0));
        Hardware.plug(PAD1);
        waitFor(() -> showing(JOptionPane.class) == null && t.devices.getItemCount() == 2);
    }

    @Test
    void outputSettingsReachThePadAndFactoryDefaultsRestoreIt() throws Exception {
        Toolbox t = connect(PAD0);
        click("toolbox.output.easyscript");
        t.packets.setValue(150);
        t.timeout.setValue(30);
        t.continuous.setSelected(false);
        t.compressed.setSelected(true);
        click("toolbox.output.apply");
        Device pad = pad(PAD0);
        OutputConfiguration config = pad.getOutputConfiguration();
        assertEquals(150, config.getPacketsPerSecond());
        // Output mode and compression are checked as the numbers the pad reports after the choices
        // above, and the bit tested with 0x10000 must be clear.
        assertEquals(1, config.getOutputMode());
        assertEquals(3, config.getCompressionMode());
        assertEquals(0, config.getOutputReport() & 0x10000L);
        // The timeout is read per screen, so the handle selects screen 2 before reading it.
        pad.setScreenIndex(2);
        assertEquals(30, pad.getScreen().getTimeout());
        // Factory defaults must reach both the pad and the window: 100 packets per second,
        // compression 0, and the spinner back at 100.
        click("toolbox.output.factory");
        config = pad.getOutputConfiguration();
        assertEquals(0, config.getOutputReport() & 0x10000L);
        assertEquals(100, config.getPacketsPerSecond());
        assertEquals(0, config.getCompressionMode());
        assertEquals(100, t.packets.getValue());
        // Repeated in the other output mode, so factory defaults must restore the rate from either
        // mode.
        click("toolbox.output.proscript");
        t.packets.setValue(150);
        click("toolbox.output.apply");
        click("toolbox.output.factory");
        assertEquals(100, pad.getOutputConfiguration().getPacketsPerSecond());
    }

    @Test
    void cardSwipeShowsItsTracksAndCardSettingsReachThePad() throws Exception {
        Toolbox t = connect(PAD0);
        // Three tracks, the third empty; the swipe box must list the first two on their own lines.
        Hardware.swipe(PAD0, "%B4111^DOE/JANE^2912?", ";4111=2912?", "");
        waitFor(() -> t.swipe.getText().startsWith("%B4111^DOE/JANE^2912?\n;4111=2912?"));
        Device pad = pad(PAD0);
        click("toolbox.card.preamble");
        // The expected value depends on the checkbox after the click, so the check holds whichever
        // way it started, and the second click covers the other state.
        assertEquals(t.preamble.isSelected() ? 12 : 4, pad.getPeripheralConfiguration().getMagCardOutput());
        click("toolbox.card.preamble");
        assertEquals(t.preamble.isSelected() ? 12 : 4, pad.getPeripheralConfiguration().getMagCardOutput());
        click("toolbox.card.proscript");
        assertEquals(1, pad.getPeripheralConfiguration().getMagCardOutput());
    }

    @Test
    void displaySettingsPatternAndImagesReachThePad() throws Exception {
        Toolbox t = connect(PAD0);
        t.brightness.setValue(200);
        t.contrast.setValue(40);
        click("toolbox.display.apply");
        assertEquals(200, pad(PAD0).getDisplaySettings().getBrightness());
        assertEquals(40, pad(PAD0).getDisplaySettings().getContrast());
        click("toolbox.display.pattern");
        // Row 0 of band 0 must be bright at the left edge and dark at the right edge, x 319, of
        // the 320-pixel-wide display.
        assertTrue(Hardware.display(PAD0).getSample(0, 0, 0) > 200 && Hardware.display(PAD0).getSample(319, 0, 0) < 50);
        click("toolbox.display.image");
        choose(image(10, 10));
        // A 10 by 10 image of gray 77 must reach the display, checked at its middle pixel.
        waitFor(() -> Hardware.display(PAD0).getSample(5, 5, 0) == 77);
        click("toolbox.display.image");
        // 400 by 300 exceeds the 320 by 240 display read in resetClearsTheDisplay, so the program
        // must refuse it with a message.
        choose(image(400, 300));
        assertTrue(message().contains("does not fit"));
    }

    private File image(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        // A TYPE_BYTE_GRAY image keeps one byte per pixel in a DataBufferByte, so filling that
        // array sets every pixel to 77.
        Arrays.fill(((DataBufferByte) image.getRaster().getDataBuffer()).getData(), (byte) 77);
        // Named by width so the two images get separate files.
        File file = new File(dir, width + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    void calibrateAndTuneShowTheirModesAndRunModeEndsBoth() throws Exception {
        Toolbox t = connect(PAD1);
        click("toolbox.pad.calibrate");
        click("toolbox.pad.tune");
        // Both modes, once turned on, must show in the state label and on the pad.
        assertEquals("calibration mode true, tuning mode true", t.state.getText());
        assertTrue(pad(PAD1).getCalibrationState().isCalibrationMode());
        click("toolbox.pad.runmode");
        assertEquals("calibration mode false, tuning mode false", t.state.getText());
        assertFalse(pad(PAD1).getGENIITuningStatus().getTuningMode());
    }

    @Test
    void resetClearsTheDisplay() throws Exception {
        connect(PAD0);
        click("toolbox.display.pattern");
        click("toolbox.pad.reset");
        // After reset, the brightest sample over the whole 320 by 240 display must be 0, which
        // undoes the pattern.
        assertEquals(0, Arrays.stream(Hardware.display(PAD0).getPixels(0, 0, 320, 240, (int[]) null)).max().getAsInt());
    }

    @Test
    void setSerialNumberReachesThePad() throws Exception {
        Toolbox t = connect(PAD1);
        t.serial.setText("SIM0002B");
        click("toolbox.pad.set");
        // The serial number typed in must be what the pad then reports.
        assertEquals("SIM0002B", pad(PAD1).getSerialNumber());
    }

    @Test
    void errorCorrectionTableSavedAndLoadedBackAndWrongLengthRefused() throws Exception {
        connect(PAD1);
        byte[] table = new byte[128];
        Arrays.fill(table, (byte) 7);
        // The pad's table is set directly to 128 sevens, saved through the window, zeroed, then
        // loaded back from the file and compared.
        pad(PAD1).setErrorCorrectionTable(table);
        File file = new File(dir, "table.bin");
        click("toolbox.pad.savetable");
        choose(file);
        waitFor(file::exists);
        pad(PAD1).setErrorCorrectionTable(new byte[128]);
        click("toolbox.pad.loadtable");
        choose(file);
        waitFor(() -> Arrays.equals(table, pad(PAD1).getErrorCorrectionTable()));
        // A 5-byte file must be refused with a message naming the expected length of 128.
        Files.write(file.toPath(), new byte[5]);
        click("toolbox.pad.loadtable");
        choose(file);
        assertTrue(message().contains("128"));
    }
}
