/*
 * Runs the desktop tool that connects to one signature device at a time and carries requests from
 * the view into device calls. Class initialization loads localized messages, sends all logging and
 * console output to a temporary log file, and builds the metadata shown in the about window.
 * Startup builds the view, rebuilds the license UUID list, and registers for attach and detach
 * notifications, which refresh that list and the view's device list. connect opens a device and
 * starts a reading thread whose failure leads to the shared disconnect path. Settings saved before
 * an expected disconnect are written back when a device with the same UUID is attached again.
 */
package com.garrafen.toolbox;

import com.garrafen.licenses.LicenseManager;
import com.garrafen.proscript.AbstractInputListener;
import com.garrafen.proscript.CalibrationState;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.DeviceManager;
import com.garrafen.proscript.DeviceNotificationListener;
import com.garrafen.proscript.Display;
import com.garrafen.proscript.DisplaySettings;
import com.garrafen.proscript.ErrorCorrectionTable;
import com.garrafen.proscript.FirmwareListener;
import com.garrafen.proscript.OutputConfiguration;
import com.garrafen.proscript.PeripheralConfiguration;
import com.garrafen.proscript.Screen;
import com.garrafen.proscript.TuningStatus;
import com.garrafen.proscript.Version;
import com.garrafen.proscript.input.MagneticCardSwipe;
import com.garrafen.toolbox.about.AboutFrame;
import com.garrafen.toolbox.about.LibraryInfo;
import com.garrafen.toolbox.resources.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Taskbar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * The controller for the application represents the interaction between the
 * various devices and the view of the window.
 */
public class ToolboxController extends AbstractInputListener implements DeviceNotificationListener {
    private static final Logger LOGGER = Logger.getLogger(ToolboxController.class.getName());
    private static final Locale locale;
    private static final ResourceBundle msgs;
    private final Toolbox toolbox;
    /**
     * The connected device, or null when none is connected. connect sets it and the end of
     * disconnect clears it; most methods here use it without a null check, so they need a
     * connected device.
     */
    private Device device;
    /**
     * Reading thread started by connect; disconnect() waits for it to finish.
     */
    private Thread thread;
    /**
     * Decides how the reading thread treats a read failure: when true it is only logged, when
     * false the disconnect dialog is shown. connect clears it; disconnect() and
     * setExpectingDisconnect set it.
     */
    private boolean expectingDisconnect = false;
    /**
     * Temporary log file created once during class initialization; initializeProperties also
     * stores its path under project.log.
     */
    private static File logFile;
    /**
     * Snapshot taken by setExpectingDisconnect. While it is non-null, each attach notification
     * looks for the device with the saved UUID; it goes back to null only after a restore
     * succeeds.
     */
    private PreviousValues previousInformation;
    /**
     * Set by the reading thread after an unexpected failure and cleared by the next attach
     * notification, which also disposes the dialog.
     */
    private boolean deviceDisconnected = false;
    /**
     * Created on the first unexpected read failure and then reused to build each new dialog.
     */
    private DeviceDisconnectingDialog deviceDisconnectedMessage = null;
    /**
     * Holds the most recently created disconnect dialog. It starts as an empty JDialog that is
     * never shown, so dispose always has an object to act on.
     */
    private JDialog dialog = new JDialog();
    /**
     * Static metadata for the about window and for update handling, filled by
     * initializeProperties; library entries use keys library.N.*.
     */
    private static Properties props;
    
    static {
        // Runs after the LOGGER field initializer, which comes first in the source, and sets msgs
        // before initializeLogging, which reads its messages from it.
        locale = Locale.getDefault();
        msgs = ResourceBundle.getBundle("com.garrafen.toolbox.intl.Strings", locale);
        
        initializeLogging();
    }
    
    public static void main(String[] args) {
        // init has to follow the constructor because it shows the window that the constructor
        // creates.
        new ToolboxController().init();
    }
    
    public ToolboxController() {
        // Runs before the view exists and while device is still null, so every attached device is
        // opened and closed briefly to read its UUID.
        setupLicenseDevices();
        
        try {
            // Some platforms have no taskbar support, so the icon step is skipped there and
            // startup continues.
            Taskbar.getTaskbar().setIconImage(new ImageIcon(Resources.class.getResource("icon.png")).getImage());
        } catch (UnsupportedOperationException e) {
            // do nothing
        }
        
        toolbox = new Toolbox(this);
        // Needs logFile, which is created during class initialization, so it always runs after
        // that step.
        initializeProperties();
    }

    private void init() {
        toolbox.setVisible(true);
        // The view starts disabled and empty; it is filled when a device is connected.
        toolbox.disableAll();
        toolbox.clearAll();
        
        toolbox.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the main window shuts down the DeviceManager.
                DeviceManager.destroy();
            }
        });
        
        // The listener is registered first and the initial device list is read afterwards.
        DeviceManager.registerDeviceListener(this);
        
        try {
            toolbox.setDevices(DeviceManager.getAttachedDevices());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.enumerationinitial"), e);
        }
    }
    
    /**
     * Clears the LicenseManager's UUID list and rebuilds it on each call, so a detached device
     * drops out and a newly attached one is added.
     */
    private void setupLicenseDevices() {
        LicenseManager.removeAllDevices();
        
        try {
            for (Device device : DeviceManager.getAttachedDevices()) {
                // The connected device is read through its handle that is already open. The other
                // branch closes each device in finally, and doing that here would close the
                // connection the reading thread uses.
                if (this.device != null && this.device.isOpen() && this.device.getPath().equals(device.getPath()))
                    try {
                        String uuid = this.device.getUuidString();
                        
                        LicenseManager.addDeviceUuid(uuid);
                        
                        LOGGER.log(Level.INFO, msgs.getString("toolbox.error.uuidenum"), new Object[] { uuid, device.getPath() });
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.problemenumeratinguuids"), e);
                    }
                else {
                    // open is outside the inner try, so if it fails the outer catch handles it and
                    // the devices after it in the list are not checked.
                    device.open();

                    try {
                        String uuid = device.getUuidString();
                        
                        LicenseManager.addDeviceUuid(uuid);
                        
                        LOGGER.log(Level.INFO, msgs.getString("toolbox.error.uuidenum"), new Object[] { uuid, device.getPath() });
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.problemenumeratinguuids"), e);
                    } finally {
                        // Closed whether or not the UUID was read.
                        device.close();
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.problemenumeratinguuids"), e);
        }
    }
    
    private static void initializeLogging() {
        try {
            // A new temporary file is made on each run and removed when the JVM exits normally.
            logFile = File.createTempFile("garrafen-toolbox", ".log");
            logFile.deleteOnExit();
            // Logged before the file handler is attached, so this record goes only to the root
            // handlers that exist at this point.
            LOGGER.log(Level.INFO, msgs.getString("toolbox.cli.creatinglogfile"), logFile.getAbsolutePath());
            FileHandler fh = new FileHandler(logFile.getAbsolutePath());

            fh.setFormatter(new XMLFormatter());
            // The file handler drops records below INFO.
            fh.setLevel(Level.INFO);

            Logger logger = LogManager.getLogManager().getLogger("");

            // With every earlier root handler removed, the file handler is the root logger's only
            // output.
            for (Handler h : logger.getHandlers()) logger.removeHandler(h);
            logger.addHandler(fh);
            
            // Both standard streams are wrapped around the root logger, so text printed to the
            // console is routed through logging into the file.
            System.setErr(new PrintStream(new StreamToLogger(logger)));
            System.setOut(new PrintStream(new StreamToLogger(logger)));
            
            LOGGER.info(msgs.getString("toolbox.cli.initedlogging"));
            LOGGER.log(Level.INFO, msgs.getString("toolbox.cli.runtimeinfo"), new Object[] { System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"), System.getProperty("java.vendor"), System.getProperty("java.version") });
        } catch (IOException e) {
            // If this fails, the default handlers stay in place, and logFile stays null when the
            // temporary file could not be created.
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.errors.loghandlerexception"), e);
        }
    }
    
    /**
     * Reads a resource that sits beside the Resources class and returns its bytes as Base64. It
     * returns an empty string when the resource is missing or the read fails.
     */
    private static String embeddedResourceToBase64(String resourceLocation) {
        String base64 = "";
        
        try (InputStream in = Resources.class.getResourceAsStream(resourceLocation); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            if (in != null) {
                in.transferTo(baos);
                
                base64 = Base64.getEncoder().encodeToString(baos.toByteArray());
            }
        } catch (IOException ex) {
            // do nothing
        }
        
        return base64;
    }
    
    /**
     * Defaults to Toolbox.exe in the working directory. When the code source path contains .exe,
     * the path is cut just after the last .exe instead.
     */
    private static String getWindowsExePath() {
        String exePath = new File("Toolbox.exe").getAbsolutePath();
        String codeSourcePath = URLDecoder.decode(ToolboxController.class.getProtectionDomain().getCodeSource().getLocation().getPath(), StandardCharsets.UTF_8);
        
        if (codeSourcePath != null && codeSourcePath.contains(".exe")) {
            if (codeSourcePath.startsWith("file:///"))
                codeSourcePath = codeSourcePath.substring(8);
            else if (codeSourcePath.startsWith("file:/"))
                codeSourcePath = codeSourcePath.substring(6);

            // For example, a decoded path file:/C:/app/Toolbox.exe!/x loses its prefix and becomes
            // C:/app/Toolbox.exe!/x, and the cut at lastIndexOf(".exe") + 4 leaves
            // C:/app/Toolbox.exe.
            exePath = codeSourcePath.substring(0, codeSourcePath.lastIndexOf(".exe") + 4);
            exePath = new File(exePath).getAbsolutePath();
        }
        
        return exePath;
    }
    
    /**
     * Loads the build properties that sit beside this class. If an IOException is thrown, the
     * version parts fall back to 0 and the build date to a zero placeholder.
     */
    private static Properties loadBuildProperties() {
        Properties p = new Properties();
        
        try (InputStream in = ToolboxController.class.getResourceAsStream("toolbox.properties")) {
            p.load(in);
        } catch (IOException e) {
            // do nothing, default to 0.0.0
            p.setProperty("version.major", "0");
            p.setProperty("version.minor", "0");
            p.setProperty("version.release", "0");
            p.setProperty("build.date", "0000-00-00 00:00:00");
        }
        
        return p;
    }
    
    /**
     * Fills the static props table with project text, the icon and license as Base64, the log
     * path, the build version, an installer artifact and restart command for the platform, and the
     * library list that the about window displays.
     */
    private static void initializeProperties() {
        Properties buildProperties = loadBuildProperties();
        
        props = new Properties();
        
        props.setProperty("service.url", "https://services.vendor.example/releases");
        props.setProperty("project.name", "scriptouch-toolbox");
        props.setProperty("project.icon", embeddedResourceToBase64("icon.png"));
        props.setProperty("project.license", embeddedResourceToBase64("license.rtf"));
        props.setProperty("project.log", logFile.getAbsolutePath());
        props.setProperty("friendly.name", "ScripTouch Toolbox");
        props.setProperty("friendly.description", "This software allows you to upgrade, modify, and debug ScripTouch Signature pads.");
        props.setProperty("version.major", buildProperties.getProperty("version.major"));
        props.setProperty("version.minor", buildProperties.getProperty("version.minor"));
        props.setProperty("version.release", buildProperties.getProperty("version.release"));
        props.setProperty("version.date", buildProperties.getProperty("build.date"));
        
        // Windows and macOS are detected from os.name, and other systems from release files.
        // lsb-release is checked before redhat-release, so a system that has both gets the .deb
        // artifact.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            props.setProperty("artifact.name", "scriptouch-toolbox-windows.exe");
            props.setProperty("restart.command", getWindowsExePath());
        } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            props.setProperty("artifact.name", "scriptouch-toolbox-mac.dmg");
            props.setProperty("restart.command", "/Applications/ScripTouch Toolbox.app/Contents/MacOS/universalJavaApplicationStub.sh");
        } else if (new File("/etc/lsb-release").exists()) {
            props.setProperty("artifact.name", "scriptouch-toolbox-debian.deb");
            props.setProperty("restart.command", "/usr/bin/scriptouch-toolbox");
        } else if (new File("/etc/redhat-release").exists()) {
            props.setProperty("artifact.name", "scriptouch-toolbox-redhat.rpm");
            props.setProperty("restart.command", "/usr/bin/scriptouch-toolbox");
        } else {
            // default to Windows installer
            props.setProperty("artifact.name", "scriptouch-toolbox-windows.exe");
            props.setProperty("restart.command", getWindowsExePath());
        }
        
        LOGGER.log(Level.INFO, "Detected artifact name: {0}", props.getProperty("artifact.name"));
        LOGGER.log(Level.INFO, "Detected restart command: {0}", props.getProperty("restart.command"));
        
        // Library entries must be numbered from 0 with no gaps, because showAboutDialog stops at
        // the first index that has no name.
        props.setProperty("library.0.name", "Garrafen ProScript Java Library");
        props.setProperty("library.0.version", DeviceManager.getWrapperVersion());
        props.setProperty("library.0.website", "http://vendor.example");
        props.setProperty("library.0.license", "Proprietary");
        props.setProperty("library.0.description", "Allows communication with ProScript ScripTouch Signature digitizers from Java.");
        
        props.setProperty("library.1.name", "Google Gson");
        props.setProperty("library.1.version", "2.8.5");
        props.setProperty("library.1.website", "https://github.com/google/gson");
        props.setProperty("library.1.license", "Apache 2.0 License");
        props.setProperty("library.1.description", "Allows ScripTouch Sign and Save to understand JSON.");
        
        props.setProperty("library.2.name", "Launch4j");
        props.setProperty("library.2.version", "3.9");
        props.setProperty("library.2.website", "http://launch4j.sourceforge.net/");
        props.setProperty("library.2.license", "MIT License");
        props.setProperty("library.2.description", "Launches ScripTouch Sign and Save on Windows.");
    }
    
    /**
     * Body of the reading thread. It keeps reading from the connected device until the device is
     * closed or a read fails, and then runs the shared disconnect steps.
     */
    private class ReadingThread implements Runnable {
        @Override
        public void run() {
            boolean done = false;

            // Each read failure ends the loop. An unexpected failure flags the disconnect and
            // shows the dialog, which the next attach notification disposes. A failure after
            // setExpectingDisconnect or disconnect() is only logged.
            while (device.isOpen() && !done) {
                try {
                    device.read();
                } catch (IOException e) {
                    if (!expectingDisconnect) {
                        LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.reading"), e);
                        
                        deviceDisconnected = true;
                        
                        if (deviceDisconnectedMessage == null)
                            deviceDisconnectedMessage = new DeviceDisconnectingDialog();
                        // A new dialog is built for each unexpected failure and kept in dialog so
                        // the next attach notification can dispose it.
                        dialog = deviceDisconnectedMessage.createDialog();
                    } else {
                        LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.readingexpected"), e);
                    }
                    
                    done = true;
                }

                // After each read attempt, every thread waiting on the controller's monitor is
                // woken.
                synchronized (ToolboxController.this) {
                    ToolboxController.this.notifyAll();
                }
            }

            // Passes true because this runs on the reading thread itself, and joining that thread
            // from inside it would wait forever.
            disconnect(true);
        }
    }
    
    @Override
    public void receiveDeviceAttachedNotification(String path, Device device) {
        setupLicenseDevices();
        
        try {
            // Once any device is attached, the dialog from an earlier unexpected failure is
            // dismissed.
            if (deviceDisconnected) {
                if (dialog != null)
                    dialog.dispose();

                deviceDisconnected = false;
            }

            // Saved values exist only after setExpectingDisconnect. Every other attached device is
            // opened briefly, and the values are restored to the one whose UUID matches the one
            // saved before the disconnect; the devices after it are skipped.
            if (null != previousInformation) {
                for (Device d : DeviceManager.getAttachedDevices()) {
                    if (!d.equals(device) && null != previousInformation) {
                        d.open();
                        
                        try {
                            if (d.getUuidString().equals(previousInformation.getUuid()))
                                previousValuesToDevice(d);
                        } finally {
                            d.close();
                        }
                    }
                }
            }
            
            // The view's device list is refreshed last, after any restore has finished.
            toolbox.setDevices(DeviceManager.getAttachedDevices());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.enumerationattached"), e);
        }
    }
    
    @Override
    public void receiveDeviceDetachedNotification(String path, Device device) {
        // A detach rebuilds the license UUIDs and refreshes the device list, just as an attach
        // does.
        setupLicenseDevices();
        try {
            toolbox.setDevices(DeviceManager.getAttachedDevices());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.enumerationdetached"), e);
        }
    }
    
    /*
     * The device is about to go away, so remember its settings to restore them once it comes back.
     */
    void setExpectingDisconnect() {
        expectingDisconnect = true;
        setPreviousValues();
    }
    
    /**
     * Saves the output configuration, calibration data and UUID of the connected device. If any
     * read fails, previousInformation keeps its former value.
     */
    private void setPreviousValues() {
        try {
            previousInformation = new PreviousValues(device.getOutputConfiguration(), device.getCalibrationData(), device.getUuidString());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.infogetfailure"), e);
        }
    }
    
    /**
     * Writes the saved calibration and output configuration to the device that came back, while a
     * modal progress bar runs from 0 to 500. The local dialog hides the field of the same name.
     */
    private void previousValuesToDevice(Device returnedDevice) {
        JDialog dialog = new JDialog(toolbox, "Processing Previous Values", true);
        JProgressBar progressBar = new JProgressBar(0, 500);
        dialog.add(BorderLayout.CENTER, progressBar);
        dialog.add(BorderLayout.NORTH, new JLabel("Setting values..."));
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setSize(300, 75);
        dialog.setLocationRelativeTo(toolbox);
        // A modal dialog's setVisible(true) blocks until the dialog is hidden, so it is shown by
        // the event thread while this thread writes to the device. The setVisible(false) call after
        // the try block is queued behind it, so the dialog is hidden even when a write fails at once.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        try {
            returnedDevice.cancelCalibration();
            // The steps run from 0 to 400 in twos, which is 201 steps of 25 ms, so after
            // cancelCalibration there is a wait of about five seconds that fills 80% of the bar.
            for (int i = 0; i <= 400; i += 2) {
                progressBar.setValue(i);
                Thread.sleep(25);
            }
            // The writes happen between run mode 0 and run mode 2, the same bracket used by the
            // setters below.
            returnedDevice.setRunMode(0);
            returnedDevice.setCalibrationData(previousInformation.getCalibration());
            progressBar.setValue(425);
            returnedDevice.setOutputConfiguration(previousInformation.getOutputSettings());
            progressBar.setValue(450);
            returnedDevice.clearLastError();

            progressBar.setValue(475);
            returnedDevice.setRunMode(2);
            // Cleared only on success, so after a failure the snapshot is kept and the next attach
            // notification tries again.
            previousInformation = null;
            progressBar.setValue(500);
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.infosetfailure"), e);
        }

        SwingUtilities.invokeLater(() -> dialog.setVisible(false));
    }

    /**
     * Reads the output configuration before switching to run mode 0, then either calls
     * setEasyscriptMode or writes factory settings saved as default, and returns the same device
     * object.
     */
    Device setOutputModeFactoryDefaults() throws IOException {
        OutputConfiguration config = device.getOutputConfiguration();
        
        device.setRunMode(0);
        
        // EasyScript mode: the ProScript bit 0x10000 of the output report is clear
        if ((config.getOutputReport() & 0x10000L) != 0x10000L) {
            device.setEasyscriptMode(true);
        }
        else {
            config.setLoadFactorySettings();
            config.setSaveAsDefault();
            
            device.setOutputConfiguration(config);
        }
        
        device.setRunMode(2);
        
        return device;
    }
    
    /**
     * Does nothing when the requested rate already matches, so an unchanged value causes no run
     * mode switch and no write.
     */
    void setPacketsPerSecond(int numberOfPackets) throws IOException {
        OutputConfiguration currentConfig = device.getOutputConfiguration();
        
        if (numberOfPackets != currentConfig.getPacketsPerSecond()) {
            currentConfig.setPacketsPerSecond(numberOfPackets);
            currentConfig.setSaveAsDefault();
            
            device.setRunMode(0);
            device.setOutputConfiguration(currentConfig);
            device.setRunMode(2);
        }
    }
    
    /**
     * Screen index 2 is chosen when the display id is nonzero, otherwise index 1. The timeout is
     * saved only when it differs, and saveScreensRegions(1) runs inside run mode 0.
     */
    void setTimeoutDelay(int delay) throws IOException {
        if (device.getCapabilities().getDisplayId() != 0)
            device.setScreenIndex(2);
        else
            device.setScreenIndex(1);
        Screen screen = device.getScreen();

        if (delay != screen.getTimeout()) {
            screen.setTimeout(delay);
            device.setScreen(screen);
            
            device.setRunMode(0);
            device.saveScreensRegions(1);
            device.setRunMode(2);
        }
    }
    
    /**
     * Makes the same screen index choice as setTimeoutDelay and leaves that index selected on the
     * device.
     */
    int getTimeoutDelay() throws IOException {
        if (device.getCapabilities().getDisplayId() != 0)
            device.setScreenIndex(2);
        else
            device.setScreenIndex(1);
        
        return device.getScreen().getTimeout();
    }
    
    /**
     * true maps to output mode 0 and false to 1; the configuration is written only when the mode
     * changes.
     */
    void setStreamingOutput(boolean continuousOutput) throws IOException {
        int outputMode;

        if (continuousOutput)
            outputMode = 0;
        else
            outputMode = 1;

        OutputConfiguration currentConfig = device.getOutputConfiguration();
        if (outputMode != currentConfig.getOutputMode()) {
            currentConfig.setOutputMode(outputMode);
            currentConfig.setSaveAsDefault();
            
            device.setRunMode(0);
            device.setOutputConfiguration(currentConfig);
            device.setRunMode(2);
        }
    }
    
    /**
     * true maps to compression mode 3 and false to 0; the configuration is written only when the
     * mode changes.
     */
    void setCompressedOutput(boolean turnOnCompression) throws IOException {
        int compressionMode;
        
        if (turnOnCompression)
            compressionMode = 3;
        else
            compressionMode = 0;

        OutputConfiguration currentConfig = device.getOutputConfiguration();
        if (compressionMode != currentConfig.getCompressionMode()) {
            currentConfig.setCompressionMode(compressionMode);
            currentConfig.setSaveAsDefault();
            
            device.setRunMode(0);
            device.setOutputConfiguration(currentConfig);
            device.setRunMode(2);
        }
    }
    
    /**
     * Always writes, with no comparison: magnetic card output 12 when true and 4 when false. Run
     * mode 0 is set before the peripheral configuration is read.
     */
    void setCardReaderPreamble(boolean preambleOn) throws IOException {
        device.setRunMode(0);
        PeripheralConfiguration currentCardSettings = device.getPeripheralConfiguration();
        int output;
        if (preambleOn)
            output = 12;
        else
            output = 4;

        currentCardSettings.setMagCardOutput(output);
        currentCardSettings.setSaveAsDefault();
        device.setPeripheralConfiguration(currentCardSettings);
        device.setRunMode(2);
    }
    
    /**
     * Same sequence as setCardReaderPreamble, but with magnetic card output set to 1.
     */
    void setCardProtocolModeProScript() throws IOException {
        device.setRunMode(0);

        PeripheralConfiguration currentCardSettings = device.getPeripheralConfiguration();

        currentCardSettings.setMagCardOutput(1);
        currentCardSettings.setSaveAsDefault();
        device.setPeripheralConfiguration(currentCardSettings);
        device.setRunMode(2);
    }
    
    /**
     * After switching mode, the output tab is reloaded from the device; the card reader tab is
     * reloaded only when bit 0x80 of the card reader capability is set.
     */
    void setProscriptOutput(boolean proscript) throws IOException {
        if (proscript)
            device.setProscriptMode(true);
        else
            device.setEasyscriptMode(true);

        toolbox.resetOutputTab(device);
        if ((device.getCapabilities().getCardReader() & 0x80) == 0x80)
            toolbox.setCardReaderTabValues(device);
    }
    
    /**
     * Connects to the device and starts a new thread to read from it and display the
     * content in the view.
     * 
     * @param device the device to connect to
     * @throws IOException 
     */
    public void connect(Device device) throws IOException {
        LOGGER.log(Level.INFO, msgs.getString("toolbox.cli.connecting"), new Object[] { device.getPath(), device.getManufacturer(), device.getModel() });
        
        // The field is set and the listener registered before open, and the reading thread starts
        // only after the view shows the device.
        this.device = device;
        device.registerInputListener(this);
        device.open();
        // Reset so that failures on this new connection are treated as unexpected.
        expectingDisconnect = false;
        toolbox.setConnectedDevice(device);
        
        try {
            // A failure to read the UUID or version is only logged; the reading thread is still
            // started.
            LOGGER.log(Level.INFO, msgs.getString("toolbox.cli.connected"), new Object[] { device.getUuidString(), device.getVersionInfo().getFirmwareVersionString() });
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to connect to device.", e);
        }
        
        thread = new Thread(new ReadingThread());
        thread.setName("ScripTouch Toolbox Reading Thread - " + device.getPath());
        thread.start();
    }
    
    /**
     * Submit a disconnect request to the model, view, and related threads.
     */
    public void disconnect() {
        // Set before the close, so the read failure that the close causes is logged as expected
        // and does not bring up the dialog.
        expectingDisconnect = true;
        disconnect(false);
    }
    
    private void disconnect(boolean calledReadFailure) {
        try {
            // Closing the device ends the reading loop, which is why the join below can finish.
            device.close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to close device.", e);
        }
        
        if (!calledReadFailure)
            try {
                thread.join();
            } catch (InterruptedException ex) {
                LOGGER.log(Level.WARNING, "Interrupted while waiting for reading thread to bleed out.", ex);
                
                thread.interrupt();
            }
        
        // From here until the next connect, every method that uses device fails; only
        // setBrightness and setContrast check for null and return.
        device = null;
        
        toolbox.setDisconnected();
    }
    
    /**
     * Devices that support screen resources get saveScreensRegions(90) and first-screen activation
     * inside run mode 0. The screen is cleared and the default regions restored on every device.
     */
    void resetDevice() throws IOException {
        if (device.getCapabilities().getSupportsScreensResources()) {
            device.setRunMode(0);
            device.saveScreensRegions(90);

            // Activate the first screen
            device.setActiveScreen(1);            
            
            device.setRunMode(2);
        }

        device.clearScreen();            
        device.restoreDefaultRegions();

    }
    
    ErrorCorrectionTable getErrorCorrectionTable() throws IOException {
        return new ErrorCorrectionTable(device.getErrorCorrectionTable());
    }
    
    void setErrorCorrectionTable(ErrorCorrectionTable table) throws IOException {
        device.setErrorCorrectionTable(table.getTable());
    }
    
    void updateFirmwareFromMot(InputStream in, FirmwareListener listener) throws IOException {
        device.updateFirmwareFromMot(in, listener);
    }
    
    void updateFirmwareFromFw(InputStream in, FirmwareListener listener) throws IOException {
        device.updateFirmwareFromFw(in, listener);
    }
    
    public String getPath() {
        return device.getPath();
    }
    
    CalibrationState getCalibrationState() throws IOException {
        return device.getCalibrationState();
    }
    
    TuningStatus getTuningStatus() throws IOException {
        return device.getGENIITuningStatus();
    }

    int getProductId() {
        return device.getProductId();
    }

    int getVendorId() {
        return device.getVendorId();
    }
    
    public void setSerialNumber(String serialNumber) throws IOException {
        device.setSerialNumber(serialNumber);
    }
    
    /**
     * Fills a grayscale image the size of the display with a horizontal gradient and writes it at
     * the origin. On a 320-pixel-wide display, column 160 is about mid-gray.
     */
    void displayContrastPattern() throws IOException {
        Display display = device.getDisplayInfo();
        
        BufferedImage bufferedImg = new BufferedImage(display.getWidth(), display.getHeight(),  BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D ig2 = bufferedImg.createGraphics();

        // White at x = 0, blending to black at x = display width; every row is the same.
        GradientPaint gp = new GradientPaint(0.0f, 0.0f, Color.WHITE, display.getWidth(), 0.0f, Color.BLACK);
        ig2.setPaint(gp);
        ig2.fillRect(0, 0, display.getWidth(), display.getHeight());
        
        device.writeImage(0, 0, bufferedImg);
    }
    
    /**
     * Returns without doing anything when no device is connected. Otherwise it reads the current
     * display settings, changes only the brightness, and writes them back, so the other values are
     * kept.
     */
    public void setBrightness(int brightness) throws IOException {
        if (device == null)
            return;
        
        DisplaySettings displaySettings = device.getDisplaySettings();

        displaySettings.setBrightness(brightness);

        // The set command is set to 1 before writing, as setContrast also does.
        displaySettings.setSetCommand(1);
        device.setDisplaySettings(displaySettings);
    }   
    
    /**
     * Same read-change-write steps as setBrightness, but for contrast, and also a no-op without a
     * device.
     */
    public void setContrast(int contrast) throws IOException {
        if (device == null)
            return;
        
        DisplaySettings displaySettings = device.getDisplaySettings();
        
        displaySettings.setContrast(contrast);

        displaySettings.setSetCommand(1);
        device.setDisplaySettings(displaySettings);
    }
    
    public void calibrate() throws IOException {
        device.calibrate();
    }
    
    public void tune() throws IOException {
        device.GENIITune();
    }
    
    public void runmode() throws IOException {
        // The two checks are separate, so a device that is both tuning and calibrating gets both
        // calls.
        if (getTuningStatus().getTuningMode())
            device.GENIIAbortTune();
        
        if (getCalibrationState().isCalibrationMode())
            device.cancelCalibration();
    }
    
    void drawImage(int x, int y, BufferedImage image) throws IOException {
        device.writeImage(x, y, image);
    }
    
    Version getVersionInfo() throws IOException {
        return device.getVersionInfo();
    }

    @Override
    public void recieveMagneticStripEvent(MagneticCardSwipe cardData) {
        toolbox.setSwipe(cardData);
    }
    
    /**
     * Only switches to run mode 0; nothing here switches back to 2.
     */
    void setCommandMode() throws IOException {
        device.setRunMode(0);
    }
    
    static ResourceBundle getMsgs() {
        return msgs;
    }
    
    public static File getLogFile() {
        return logFile;
    }
    
    /**
     * Static, and it reads props, so the about window can only be built after a controller has
     * been constructed.
     */
    public static void showAboutDialog() {
        try {
            String projectName = props.getProperty("friendly.name");
            int versionMajor = Integer.parseInt(props.getProperty("version.major"));
            int versionMinor = Integer.parseInt(props.getProperty("version.minor"));
            int versionRelease = Integer.parseInt(props.getProperty("version.release"));
            com.garrafen.toolbox.about.Version projectVersion = new com.garrafen.toolbox.about.Version(versionMajor, versionMinor, versionRelease);
            byte[] license = Base64.getDecoder().decode(props.getProperty("project.license"));
            BufferedImage icon;
            
            try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(props.getProperty("project.icon")))) {
                icon = ImageIO.read(bais);
            }
            
            String blurb = props.getProperty("friendly.description");
            List<LibraryInfo> libraries = new ArrayList<>();
            
            // Collects libraries from index 0 until the first missing name.
            for (int i = 0; props.getProperty("library." + i + ".name") != null; i++)
                libraries.add(new LibraryInfo(props, i));
            
            // The pattern needs a zone offset such as +0100 after the seconds; a date without one
            // fails to parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
            Date projectDate;
            
            try {
                projectDate = sdf.parse(props.getProperty("version.date"));
            } catch (ParseException e) {
                // Wrapped so that the single catch below handles parse failures too.
                throw new IOException(e);
            }
            
            AboutFrame frame = new AboutFrame(projectName, projectVersion, projectDate, blurb, icon, license);
            
            for (LibraryInfo libraryInfo : libraries)
                frame.addLibrary(libraryInfo);
            
            frame.setVisible(true);
        } catch (IOException | BadLocationException e) {
            // Any of these failures is logged as SEVERE and no window is shown.
            LOGGER.log(Level.SEVERE, null, e);
        }
    }
}
