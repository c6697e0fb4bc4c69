/*
 * Runs firmware updates from the window on the simulated pads. An empty file must be refused with
 * a message while the pad stays connected and keeps its calibration. A non-empty .fw or .mot file
 * must reach full progress, leave the pad disconnected and listed again, and find its packet rate
 * and calibration as they were set before.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The refused update leaves its saved settings behind; the next update replaces and restores them.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirmwareTest {
    @TempDir
    File dir;

    /**
     * The program is one instance shared by all tests, so each test leaves it disconnected for the
     * next test's connect.
     */
    @AfterEach
    void disconnectAll() throws Exception {
        disconnect();
    }

    @Test
    @Order(1)
    void emptyFileRefusedAndThePadKeepsItsSettings() throws Exception {
        Toolbox t = connect(PAD0);
        byte[] calibration = pad(PAD0).getCalibrationData();
        File file = new File(dir, "empty.fw");
        assertTrue(file.createNewFile());
        click("toolbox.firmware.update");
        choose(file);
        assertEquals("The firmware file is empty", message());
        assertArrayEquals(calibration, pad(PAD0).getCalibrationData());
        // The button still offering disconnect shows that the refusal did not drop the connection.
        assertEquals(msg("toolbox.disconnect"), t.connect.getText());
    }

    @Test
    @Order(2)
    void fwUpdateOnTheFirstListedPadKeepsItsSettings() throws Exception {
        installKeepsSettings(PAD0, "update.fw");
    }

    @Test
    @Order(3)
    void motUpdateOnTheOtherPadKeepsItsSettings() throws Exception {
        installKeepsSettings(PAD1, "update.mot");
    }

    private void installKeepsSettings(String path, String fileName) throws Exception {
        Toolbox t = connect(path);
        // 130 differs from the factory rate of 100 that PadJobsTest restores, so finding it
        // afterwards shows the settings survived.
        t.packets.setValue(130);
        click("toolbox.output.apply");
        byte[] calibration = {3, 1, 4, 1, 5, 9, 2, 6};
        pad(path).setCalibrationData(calibration);
        File file = new File(dir, fileName);
        // 4096 zero bytes, so the file gets past the empty-file check.
        Files.write(file.toPath(), new byte[4096]);
        click("toolbox.firmware.update");
        choose(file);
        waitFor(() -> t.progress.getValue() == 100 && t.connect.getText().equals(msg("toolbox.connect")));
        waitFor(() -> pad(path).getOutputConfiguration().getPacketsPerSecond() == 130);
        assertArrayEquals(calibration, pad(path).getCalibrationData());
        // Waiting for both pads keeps the next test from finding its pad missing from the list.
        waitFor(() -> t.devices.getItemCount() == 2);
        assertNull(showing(JOptionPane.class));
    }
}
