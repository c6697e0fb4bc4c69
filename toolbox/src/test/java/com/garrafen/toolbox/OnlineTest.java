/*
 * Runs the online features against a stub web service, started once from a data directory and
 * named to the program through a system property. Sign-in must show the organization or the
 * service's error. Registration must give each pad its own stable identity and record its
 * organization. A firmware check must list the connected pad's releases and install one without
 * losing settings. A licence download must be refused without writing a file.
 */
package com.garrafen.toolbox;

import static com.garrafen.toolbox.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.garrafen.webservice.ServiceStub;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineTest {
    private static String service;
    @TempDir
    File dir;

    @BeforeAll
    static void startService() throws Exception {
        // The value start returns is used as the port; the relative data path assumes the tests
        // run from the toolbox module's directory.
        service = "http://localhost:" + ServiceStub.start(Path.of("../stubs/webservice/data"), 0);
        System.setProperty("toolbox.service.url", service);
    }

    @AfterEach
    void disconnectAll() throws Exception {
        disconnect();
    }

    private Toolbox signIn(String password) throws Exception {
        Toolbox t = app();
        t.email.setText("admin@example.com");
        t.password.setText(password);
        click("toolbox.online.signin");
        return t;
    }

    @Test
    void signInShowsTheOrganizationAndAWrongPasswordTheServiceError() throws Exception {
        Toolbox t = signIn("secret");
        // Organization 7 comes from the stub's data for this account.
        waitFor(() -> t.online.getText().equals("Signed in to organization 7"));
        signIn("wrong");
        // The wrong password comes back as the service's error, whose message the dialog shows.
        assertEquals("Wrong e-mail or password", message());
    }

    @Test
    void registerGivesEachPadAUuidAndUpdatesItAgain() throws Exception {
        Toolbox t = signIn("secret");
        waitFor(() -> t.online.getText().equals("Signed in to organization 7"));
        String first = register(PAD0);
        // Registering the same pad twice must yield the same label text, while the other pad must
        // get a different one.
        assertEquals(first, register(PAD0));
        assertNotEquals(first, register(PAD1));
        // Asks the stub directly for the device by its serial number, to check that the
        // registration recorded the signed-in organization.
        String device = new String(new URL(service + "/devices/" + pad(PAD1).getSerialNumber()).openStream().readAllBytes());
        assertTrue(device.contains("\"organizationId\":7"), device);
    }

    private String register(String path) throws Exception {
        Toolbox t = connect(path);
        // Blanked first so the wait below cannot accept the previous pad's "Registered as" text.
        SwingUtilities.invokeAndWait(() -> t.online.setText(" "));
        click("toolbox.online.register");
        String uuid = waitFor(() -> t.online.getText().startsWith("Registered as ") ? t.online.getText() : null);
        disconnect();
        return uuid;
    }

    @Test
    void checkFirmwareListsThePadsReleasesAndInstallKeepsItsSettings() throws Exception {
        Toolbox t = connect(PAD0);
        // 140 differs from the factory rate, so finding it after the install shows the settings
        // survived.
        t.packets.setValue(140);
        click("toolbox.output.apply");
        click("toolbox.online.check");
        waitFor(() -> t.releases.size() == 2);
        // The pad's releases must arrive in this order; the install below picks the second entry
        // of the list.
        assertEquals("2.4.1 2.5.0", t.releases.get(0).getVersion() + " " + t.releases.get(1).getVersion());
        SwingUtilities.invokeAndWait(() -> t.releaseList.setSelectedIndex(1));
        click("toolbox.online.install");
        waitFor(() -> t.progress.getValue() == 100 && t.connect.getText().equals(msg("toolbox.connect")));
        waitFor(() -> pad(PAD0).getOutputConfiguration().getPacketsPerSecond() == 140);
        // The install leaves the pad disconnected; waiting for both pads keeps later tests from
        // finding one missing.
        waitFor(() -> t.devices.getItemCount() == 2);
    }

    @Test
    void downloadLicenceShowsTheRefusalAndWritesNothing() throws Exception {
        System.setProperty("garrafen.license.path", dir.getPath());
        signIn("secret");
        click("toolbox.online.license");
        assertEquals("This service issues no licence", message());
        // The empty temporary directory is the licence path, so zero entries shows that nothing
        // was written.
        assertEquals(0, dir.list().length);
    }
}
