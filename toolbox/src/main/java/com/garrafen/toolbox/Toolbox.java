/*
 * Builds a Swing window in which each button becomes a Job lambda passed to run(), which logs any
 * exception and shows its message, so a failing pad or web call never leaves a listener. Button
 * actions run on the event thread. Sign-in, web service calls and firmware installs go through
 * worker(), a new thread for each job, which posts its results back with
 * SwingUtilities.invokeLater. The controller drives the window through setDevices,
 * setConnectedDevice, setDisconnected and setSwipe. The fields connected and session decide which
 * tabs and online buttons are enabled.
 */
package com.garrafen.toolbox;

import com.garrafen.licenses.LicenseManager;
import com.garrafen.proscript.Capabilities;
import com.garrafen.proscript.Device;
import com.garrafen.proscript.DisplaySettings;
import com.garrafen.proscript.ErrorCorrectionTable;
import com.garrafen.proscript.FirmwareListener;
import com.garrafen.proscript.OutputConfiguration;
import com.garrafen.proscript.Version;
import com.garrafen.proscript.input.MagneticCardSwipe;
import com.garrafen.toolbox.resources.Resources;
import com.garrafen.toolbox.webservice.Release;
import com.garrafen.toolbox.webservice.auth.Session;
import com.garrafen.toolbox.webservice.devices.ScripTouchDevice;
import com.garrafen.toolbox.webservice.devices.ScripTouchProduct;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The main window: the attached pads, a tab for each part of the connected pad, the web service, and
 * the Help menu. Pad calls go through the controller, and a call that fails is shown in a message
 * dialog. Methods the controller calls from its own threads hand their work to the event thread.
 */
public class Toolbox extends JFrame {
    /**
     * Only run() uses it, to record each failure with its stack trace before the dialog shows the
     * message.
     */
    private static final Logger LOGGER = Logger.getLogger(Toolbox.class.getName());
    private static final ResourceBundle msgs = ToolboxController.getMsgs();
    /**
     * Tab indices: they must follow the order in which the constructor calls addTab, or disableAll
     * and setConnectedDevice enable the wrong tabs.
     */
    private static final int PAD = 0, OUTPUT = 1, CARD_READER = 2, DISPLAY = 3, FIRMWARE = 4, ONLINE = 5;
    private final ToolboxController controller;
    /**
     * The pad set by setConnectedDevice and cleared on the event thread by setDisconnected; the
     * connect button disconnects when it is non-null and connects when it is null.
     */
    private Device connected;
    /**
     * Written by the sign-in worker thread and read on the event thread and by register's worker,
     * so it is volatile; null until a sign-in succeeds.
     */
    private volatile Session session;
    final JComboBox<Device> devices = new JComboBox<>();
    final JButton connect = new JButton();
    final JTabbedPane tabs = new JTabbedPane();
    final JLabel model = new JLabel(), path = new JLabel(), usb = new JLabel(), firmware = new JLabel(), state = new JLabel();
    final JTextField serial = new JTextField(12);
    final JSpinner packets = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 1));
    final JSpinner timeout = new JSpinner(new SpinnerNumberModel(60, 0, 3600, 1));
    final JCheckBox continuous = new JCheckBox(msgs.getString("toolbox.output.continuous"));
    final JCheckBox compressed = new JCheckBox(msgs.getString("toolbox.output.compressed"));
    final JRadioButton proscript = new JRadioButton(), easyscript = new JRadioButton();
    final JTextArea swipe = new JTextArea(3, 30);
    final JCheckBox preamble = new JCheckBox();
    final JSpinner brightness = new JSpinner(new SpinnerNumberModel(128, 0, 255, 1));
    final JSpinner contrast = new JSpinner(new SpinnerNumberModel(128, 0, 255, 1));
    final JProgressBar progress = new JProgressBar();
    final JTextField email = new JTextField(20);
    final JPasswordField password = new JPasswordField(20);
    final JLabel online = new JLabel(" ");
    final DefaultListModel<Release> releases = new DefaultListModel<>();
    final JList<Release> releaseList = new JList<>(releases);
    final JButton register = new JButton(), check = new JButton(), install = new JButton();

    /**
     * Like Runnable but allowed to throw checked exceptions, so button actions can call pad and
     * file methods directly and leave the failure to run().
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * The action withFile runs on the file the user chose.
     */
    private interface FileJob {
        void run(File file) throws Exception;
    }

    public Toolbox(ToolboxController controller) {
        super(msgs.getString("toolbox.title"));
        this.controller = controller;
        setIconImage(new ImageIcon(Resources.class.getResource("icon.png")).getImage());
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JMenu help = new JMenu(msgs.getString("toolbox.menu.help"));
        help.add(item(new JMenuItem(), "toolbox.menu.licenses", () -> new LicenseViewer().setVisible(true)));
        help.add(item(new JMenuItem(), "toolbox.menu.about", ToolboxController::showAboutDialog));
        // REPLACE_EXISTING lets the user pick an existing file and overwrite it instead of getting
        // FileAlreadyExistsException.
        help.add(item(new JMenuItem(), "toolbox.menu.savelog", withFile(true,
                file -> Files.copy(ToolboxController.getLogFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING))));
        setJMenuBar(new JMenuBar());
        getJMenuBar().add(help);

        JPanel top = new JPanel();
        devices.setRenderer(renderer((Device device) -> device.getModel() + " (" + device.getPath() + ")"));
        top.add(devices);
        // The same button connects or disconnects, depending on connected; setConnectedDevice and
        // setDisconnected switch its text to match.
        top.add(item(connect, "toolbox.connect", () -> {
            if (connected != null)
                controller.disconnect();
            else
                controller.connect((Device) devices.getSelectedItem());
        }));
        add(top, BorderLayout.NORTH);

        JPanel serialRow = new JPanel(new BorderLayout());
        serialRow.add(serial);
        // After setting the serial number, the field is reloaded from the pad, so it shows what
        // the pad now reports rather than what was typed.
        serialRow.add(item(new JButton(), "toolbox.pad.set", () -> {
            controller.setSerialNumber(serial.getText());
            serial.setText(connected.getSerialNumber());
        }), BorderLayout.EAST);
        tabs.addTab(msgs.getString("toolbox.tab.pad"), grid(
                label("toolbox.pad.model"), model, label("toolbox.pad.path"), path, label("toolbox.pad.usb"), usb,
                label("toolbox.pad.firmware"), firmware, label("toolbox.pad.serial"), serialRow, label("toolbox.pad.state"), state,
                item(new JButton(), "toolbox.pad.calibrate", () -> {
                    // Each mode button refreshes the state label afterwards, because calibration
                    // and tuning mode change on the pad.
                    controller.calibrate();
                    showState();
                }),
                item(new JButton(), "toolbox.pad.tune", () -> {
                    controller.tune();
                    showState();
                }),
                item(new JButton(), "toolbox.pad.runmode", () -> {
                    controller.runmode();
                    showState();
                }),
                item(new JButton(), "toolbox.pad.commandmode", () -> {
                    controller.setCommandMode();
                    showState();
                }),
                item(new JButton(), "toolbox.pad.reset", controller::resetDevice), new JLabel(),
                item(new JButton(), "toolbox.pad.savetable", withFile(true,
                        file -> Files.write(file.toPath(), controller.getErrorCorrectionTable().getTable()))),
                item(new JButton(), "toolbox.pad.loadtable", withFile(false,
                        file -> controller.setErrorCorrectionTable(new ErrorCorrectionTable(Files.readAllBytes(file.toPath())))))));

        // The group makes the two radio buttons exclusive; resetOutputTab selects one of them from
        // the pad's output report.
        ButtonGroup modes = new ButtonGroup();
        modes.add(proscript);
        modes.add(easyscript);
        tabs.addTab(msgs.getString("toolbox.tab.output"), grid(
                label("toolbox.output.packets"), packets, label("toolbox.output.timeout"), timeout, continuous, compressed,
                item(proscript, "toolbox.output.proscript", () -> controller.setProscriptOutput(true)),
                item(easyscript, "toolbox.output.easyscript", () -> controller.setProscriptOutput(false)),
                item(new JButton(), "toolbox.output.apply", () -> {
                    // The number models hold Integer values, so the casts hold; all four settings
                    // are sent in this order on one click.
                    controller.setPacketsPerSecond((Integer) packets.getValue());
                    controller.setStreamingOutput(continuous.isSelected());
                    controller.setCompressedOutput(compressed.isSelected());
                    controller.setTimeoutDelay((Integer) timeout.getValue());
                }),
                item(new JButton(), "toolbox.output.factory", () -> resetOutputTab(controller.setOutputModeFactoryDefaults()))));

        // Read-only; only setSwipe fills it, with the tracks of the last card read.
        swipe.setEditable(false);
        tabs.addTab(msgs.getString("toolbox.tab.cardreader"), grid(
                label("toolbox.card.swipe"), new JScrollPane(swipe),
                item(preamble, "toolbox.card.preamble", () -> controller.setCardReaderPreamble(preamble.isSelected())),
                item(new JButton(), "toolbox.card.proscript", () -> {
                    controller.setCardProtocolModeProScript();
                    // The protocol change can alter the pad's card output, so the preamble
                    // checkbox is read back from the pad.
                    setCardReaderTabValues(connected);
                })));

        tabs.addTab(msgs.getString("toolbox.tab.display"), grid(
                label("toolbox.display.brightness"), brightness, label("toolbox.display.contrast"), contrast,
                item(new JButton(), "toolbox.display.apply", () -> {
                    controller.setBrightness((Integer) brightness.getValue());
                    controller.setContrast((Integer) contrast.getValue());
                }),
                item(new JButton(), "toolbox.display.pattern", controller::displayContrastPattern),
                item(new JButton(), "toolbox.display.image", withFile(false, file -> controller.drawImage(0, 0, ImageIO.read(file))))));

        progress.setStringPainted(true);
        tabs.addTab(msgs.getString("toolbox.tab.firmware"), grid(
                item(new JButton(), "toolbox.firmware.update", withFile(false, file -> {
                    // The bar is reset on the event thread before the worker starts; the listener
                    // in install then moves it. A name ending in .mot in any case, such as FW.MOT,
                    // selects the MOT loader; any other name is read as an FW file.
                    progress.setValue(0);
                    worker(() -> install(new FileInputStream(file), file.getName().toLowerCase().endsWith(".mot")));
                })), progress));

        releaseList.setCellRenderer(renderer((Release release) -> release.getVersion() + " (" + release.getDate() + ")"));
        JPanel onlineTab = grid(
                label("toolbox.online.email"), email, label("toolbox.online.password"), password,
                item(new JButton(), "toolbox.online.signin", () -> worker(() -> {
                    // Runs on a worker thread; a failed sign-in throws, leaves session unchanged
                    // and is shown by run(). Register is enabled only when a pad is connected as
                    // well.
                    session = WebService.authenticateUser(email.getText(), new String(password.getPassword()));
                    SwingUtilities.invokeLater(() -> {
                        online.setText(MessageFormat.format(msgs.getString("toolbox.online.signedin"), session.getOrganizationId()));
                        register.setEnabled(connected != null);
                    });
                })),
                item(register, "toolbox.online.register", () -> register(connected)),
                item(check, "toolbox.online.check", () -> {
                    // The version is read from the pad on the event thread; the worker thread
                    // makes only the web service call.
                    Version version = connected.getVersionInfo();
                    worker(() -> {
                        List<Release> found = WebService.getRelevantFirmwareVersions(version.getChipFamily(), version.getChipVariant());
                        SwingUtilities.invokeLater(() -> {
                            releases.clear();
                            releases.addAll(found);
                        });
                    });
                }),
                item(install, "toolbox.online.install", () -> {
                    // The selection and the pad's version are captured on the event thread before
                    // the worker starts; firmware from the service is always installed as an FW
                    // file, never as MOT.
                    Release release = releaseList.getSelectedValue();
                    Version version = connected.getVersionInfo();
                    progress.setValue(0);
                    worker(() -> install(WebService.getFirmwareFile(release, version.getChipFamily(), version.getChipVariant()), false));
                }),
                item(new JButton(), "toolbox.online.license", () -> worker(() -> {
                    // The licence file is copied into the first folder of the licence path, which
                    // mkdirs creates when it is missing, and replaces a file of the same name. The
                    // viewer then opens on the event thread.
                    File license = WebService.getLicenseFile(email.getText(), new String(password.getPassword()));
                    File folder = LicenseManager.getLicensePath().get(0);
                    folder.mkdirs();
                    Files.copy(license.toPath(), new File(folder, license.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    SwingUtilities.invokeLater(() -> new LicenseViewer().setVisible(true));
                })),
                online);
        // grid() puts the form at the top of a BorderLayout panel, so the release list added here
        // without a constraint goes to the centre and fills the rest of the tab.
        onlineTab.add(new JScrollPane(releaseList));
        tabs.addTab(msgs.getString("toolbox.tab.online"), onlineTab);
        add(tabs);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Registers the pad with the web service, or updates it there when its serial number is known
     * already, then associates it with the signed-in user's organization.
     */
    private void register(Device device) {
        // The credentials are read from the Swing fields on the event thread, before the worker
        // starts.
        String user = email.getText(), pass = new String(password.getPassword());

        worker(() -> {
            String serialNumber = device.getSerialNumber();
            String firmwareVersion = device.getVersionInfo().getFirmwareVersionString();
            // A null result means the service has no device with this serial number, so it is
            // inserted; otherwise only its firmware version is updated.
            ScripTouchDevice registered = WebService.getDevice(serialNumber);

            if (registered == null) {
                ScripTouchProduct product = null;
                // The product is matched by USB vendor and product id; if several match, the last
                // one wins.
                for (ScripTouchProduct p : WebService.getProducts())
                    if (p.getVendorId() == device.getVendorId() && p.getProductId() == device.getProductId())
                        product = p;
                // An IOException carries the localized message to run(), which shows it.
                if (product == null)
                    throw new IOException(MessageFormat.format(msgs.getString("toolbox.online.noproduct"), device.getModel()));
                registered = WebService.insertDevice(new ScripTouchDevice(serialNumber, product.getId(), firmwareVersion), user, pass);
            } else {
                registered.setFirmwareVersion(firmwareVersion);
                registered = WebService.updateDevice(registered, user, pass);
            }
            // Needs a session; the register button is enabled only when session is non-null. The
            // UUID comes from the insert or update response.
            WebService.associateDevice(registered.getUuid(), session.getOrganizationId(), user, pass);
            String uuid = registered.getUuid();
            SwingUtilities.invokeLater(() -> online.setText(MessageFormat.format(msgs.getString("toolbox.online.registered"), uuid)));
        });
    }

    /** Installs firmware on the connected pad, its settings kept for the controller to restore. */
    private void install(InputStream in, boolean mot) throws IOException {
        // Progress arrives on the installer's thread, so each percentage is posted to the event
        // thread.
        FirmwareListener listener = percent -> SwingUtilities.invokeLater(() -> progress.setValue(percent));

        // The controller is told before the update starts, so it knows about the pad's disconnect
        // during the update in advance.
        controller.setExpectingDisconnect();
        // try-with-resources closes the firmware stream whether the update succeeds or throws.
        try (in) {
            if (mot)
                controller.updateFirmwareFromMot(in, listener);
            else
                controller.updateFirmwareFromFw(in, listener);
        }
    }

    void disableAll() {
        // Disables every tab before ONLINE, which is the last tab, so only the online tab stays
        // usable and selected; its buttons that need a pad are disabled.
        for (int tab = PAD; tab < ONLINE; tab++)
            tabs.setEnabledAt(tab, false);
        tabs.setSelectedIndex(ONLINE);
        register.setEnabled(false);
        check.setEnabled(false);
        install.setEnabled(false);
    }

    void clearAll() {
        for (JLabel label : List.of(model, path, usb, firmware, state))
            label.setText(" ");
        serial.setText("");
        swipe.setText("");
        releases.clear();
    }

    /**
     * Called from the controller's threads, so the combo box is rebuilt on the event thread. The
     * previous selection is found again by path, not by object identity, because the new list
     * holds other Device objects.
     */
    void setDevices(List<Device> list) {
        SwingUtilities.invokeLater(() -> {
            Device selected = (Device) devices.getSelectedItem();

            // A new DefaultComboBoxModel selects its first entry, so the first pad is selected
            // when the old one is gone.
            devices.setModel(new DefaultComboBoxModel<>(list.toArray(new Device[0])));
            for (Device device : list)
                if (selected != null && device.getPath().equals(selected.getPath()))
                    devices.setSelectedItem(device);
        });
    }

    void setConnectedDevice(Device device) throws IOException {
        Capabilities capabilities = device.getCapabilities();
        // Only the top bit of the card reader value counts: 0x83 enables the card reader tab, and
        // 0x03 disables it.
        boolean cardReader = (capabilities.getCardReader() & 0x80) == 0x80;
        boolean display = capabilities.getDisplayId() != 0;

        connected = device;
        connect.setText(msgs.getString("toolbox.disconnect"));
        devices.setEnabled(false);
        model.setText(device.getModel());
        path.setText(device.getPath());
        // USB ids are shown as four hex digits: vendor 0x403 and product 0x6001 give "0403 /
        // 6001".
        usb.setText(String.format("%04x / %04x", controller.getVendorId(), controller.getProductId()));
        firmware.setText(controller.getVersionInfo().getFirmwareVersionString());
        serial.setText(device.getSerialNumber());
        showState();
        resetOutputTab(device);
        // The card and display settings are read only when the capabilities report that part, so
        // those calls are never made on a pad without it.
        if (cardReader)
            setCardReaderTabValues(device);
        if (display) {
            DisplaySettings settings = device.getDisplaySettings();
            brightness.setValue(settings.getBrightness());
            contrast.setValue(settings.getContrast());
        }
        // The pad, output and firmware tabs are always enabled; the card reader and display tabs
        // follow the capabilities.
        for (int tab : new int[] {PAD, OUTPUT, FIRMWARE})
            tabs.setEnabledAt(tab, true);
        tabs.setEnabledAt(CARD_READER, cardReader);
        tabs.setEnabledAt(DISPLAY, display);
        tabs.setSelectedIndex(PAD);
        register.setEnabled(session != null);
        check.setEnabled(true);
        install.setEnabled(true);
    }

    void setDisconnected() {
        SwingUtilities.invokeLater(() -> {
            connected = null;
            connect.setText(msgs.getString("toolbox.connect"));
            devices.setEnabled(true);
            disableAll();
            clearAll();
        });
    }

    /**
     * Continuous is checked only for output mode 0, and compressed only for compression mode 3.
     * Bit 16 of the output report picks the radio button: 0x10001 selects ProScript and 0x00001
     * selects EasyScript. The timeout comes from the controller, not from the output
     * configuration.
     */
    void resetOutputTab(Device device) throws IOException {
        OutputConfiguration config = device.getOutputConfiguration();

        packets.setValue(config.getPacketsPerSecond());
        continuous.setSelected(config.getOutputMode() == 0);
        compressed.setSelected(config.getCompressionMode() == 3);
        ((config.getOutputReport() & 0x10000L) == 0x10000L ? proscript : easyscript).setSelected(true);
        timeout.setValue(controller.getTimeoutDelay());
    }

    void setCardReaderTabValues(Device device) throws IOException {
        // Checked only when the pad's card output value is exactly 12.
        preamble.setSelected(device.getPeripheralConfiguration().getMagCardOutput() == 12);
    }

    void setSwipe(MagneticCardSwipe cardData) {
        // The three tracks go on three lines; a null track appears as the text "null" through
        // string concatenation.
        SwingUtilities.invokeLater(() -> swipe.setText(cardData.getTrack1() + "\n" + cardData.getTrack2() + "\n" + cardData.getTrack3()));
    }

    private void showState() throws IOException {
        // The pattern gets two arguments: the calibration mode flag and the tuning mode.
        state.setText(MessageFormat.format(msgs.getString("toolbox.pad.stateformat"),
                controller.getCalibrationState().isCalibrationMode(), controller.getTuningStatus().getTuningMode()));
    }

    /** Runs a job, showing its failure's message in a dialog. */
    private void run(Job job) {
        // Runs the job on the calling thread. The dialog is posted to the event thread because
        // worker threads call run too.
        try {
            job.run();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, msgs.getString("toolbox.error.title"), e);
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, e.getMessage(), msgs.getString("toolbox.error.title"), JOptionPane.ERROR_MESSAGE));
        }
    }

    private void worker(Job job) {
        // Each call starts a new unpooled thread, and run() handles the job's failures on it.
        new Thread(() -> run(job)).start();
    }

    /**
     * Sets the localized text and wires the job through run(); returning the button lets the
     * constructor build and place it in one expression.
     */
    private <B extends AbstractButton> B item(B button, String key, Job job) {
        button.setText(msgs.getString(key));
        button.addActionListener(e -> run(job));
        return button;
    }

    /** A job that asks for a file to open or save, then runs the given job on it. */
    private Job withFile(boolean save, FileJob job) {
        return () -> {
            JFileChooser chooser = new JFileChooser();

            // If the chooser is cancelled or closed, the job does not run.
            if ((save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this)) == JFileChooser.APPROVE_OPTION)
                job.run(chooser.getSelectedFile());
        };
    }

    private static JLabel label(String key) {
        return new JLabel(msgs.getString(key));
    }

    /** A tab of label and control pairs at its top. */
    private static JPanel grid(Component... components) {
        // Zero rows and two columns let the grid grow by rows, filled left to right, so arguments
        // come in label and control pairs. An odd count leaves the last row half empty.
        JPanel grid = new JPanel(new GridLayout(0, 2, 6, 6));
        JPanel tab = new JPanel(new BorderLayout());

        for (Component component : components)
            grid.add(component);
        grid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // At the top of a BorderLayout, the grid keeps its preferred height instead of stretching
        // over the whole tab.
        tab.add(grid, BorderLayout.NORTH);
        return tab;
    }

    @SuppressWarnings("unchecked")
    private static <T> ListCellRenderer<Object> renderer(Function<T, String> text) {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // A null value, such as an empty combo box's selection, shows as an empty string
                // instead of going to the text function. The unchecked cast assumes the list only
                // holds values of type T.
                return super.getListCellRendererComponent(list, value == null ? "" : text.apply((T) value), index, selected, focus);
            }
        };
    }
}
