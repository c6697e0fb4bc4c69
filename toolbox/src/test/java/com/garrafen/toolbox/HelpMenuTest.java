/*
 * Exercises the Help menu. For each file in the licence search path, the licence viewer must
 * report whether it loaded, each assignment's entitlements with the reasons they do not apply, and
 * the path itself. The About window must show the program, its licence and its libraries. Saving
 * the log must write a file that contains the startup message.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.proscript.Hardware;
import com.garrafen.toolbox.about.AboutFrame;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpMenuTest {
    @TempDir
    File dir;

    @Test
    void licensesShowsTheFilesFoundTheFailedEvaluationsAndThePath() throws Exception {
        // The connected pad's UUID is read from the program's own handle when another pad is plugged.
        connect(PAD0);
        Hardware.unplug(PAD1);
        Hardware.plug(PAD1);
        waitFor(() -> app().devices.getItemCount() == 2);
        // An expiry that cannot be parsed, so the viewer must show this file as failed, with the
        // parse error's text.
        Files.writeString(new File(dir, "broken.lic").toPath(), "assignment.1.expires=someday\n");
        // Ties assignment 4 to the connected pad's UUID with an expiry in the past and one SIGN
        // entitlement; the file carries no signature, so both reasons are expected below.
        Files.writeString(new File(dir, "pad.lic").toPath(), "assignment.4.device=" + pad(PAD0).getUuidString()
                + "\nassignment.4.expires=2020-01-01\nassignment.4.entitlement.SIGN=1\n");
        // Set before the click so the viewer searches this directory; the property stays set for
        // later tests in the same JVM.
        System.setProperty("garrafen.license.path", dir.getPath());
        click("toolbox.menu.licenses");
        String text = text(frame(LicenseViewer.class));
        assertTrue(text.contains("broken.lic\n----Failed to load: Text 'someday' could not be parsed"), text);
        assertTrue(text.contains("pad.lic\n----Loaded Successfully"), text);
        assertTrue(text.contains("Possible Entitlements (assignment 4): SIGN (1) \n    --The assignment expired on 2020-01-01\n"
                + "    --The file's signature cannot be verified\n"), text);
        assertTrue(text.contains("License file search path:\n----" + dir.getAbsolutePath()), text);
        // Disposed so a later frame() lookup cannot find this viewer still showing.
        frame(LicenseViewer.class).dispose();
        disconnect();
    }

    @Test
    void aboutShowsTheProgramItsLicenceAndLibraries() throws Exception {
        click("toolbox.menu.about");
        String text = text(frame(AboutFrame.class));
        // (?s) lets .* cross the newlines that text() inserts; the label's HTML must show version
        // 1.0.0 right after the bold name, then a four-digit year from the formatted date.
        assertTrue(text.matches("(?s).*ScripTouch Toolbox</b> 1\\.0\\.0<br>.*20\\d\\d.*upgrade, modify, and debug.*"), text);
        assertTrue(text.contains("Copyright (c) Garrafen"), text);
        assertTrue(text.contains("Garrafen ProScript Java Library 1.0.0 (stand-in) (Proprietary)") && text.contains("Google Gson 2.8.5")
                && text.contains("Launch4j 3.9"), text);
        frame(AboutFrame.class).dispose();
    }

    @Test
    void saveLogCopiesTheLog() throws Exception {
        File file = new File(dir, "saved.log");
        click("toolbox.menu.savelog");
        choose(file);
        // The log is written after the chooser closes, so the test polls for the file.
        waitFor(file::exists);
        assertTrue(Files.readString(file.toPath()).contains(msg("toolbox.cli.initedlogging")));
    }
}
