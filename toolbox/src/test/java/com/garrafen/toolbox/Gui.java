/*
 * Starts the program once on first use and drives its single window from the test thread. Buttons
 * and menu items are found by their label text, taken from the program's messages. Clicks are
 * posted to the event thread, and each step then flushes the event queue through app(). Checks
 * that depend on work done off the event thread, or on dialogs, go through waitFor, which polls.
 * pad() gives tests their own handle, to compare the pad's state with what the window shows.
 */
package com.garrafen.toolbox;

import com.garrafen.proscript.Device;
import com.garrafen.proscript.DeviceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Drives the program as a user does: started once for all tests, through its window.
 */
final class Gui {
    static final String PAD0 = "/sim/pad0", PAD1 = "/sim/pad1";
    private static Toolbox toolbox;

    /**
     * Synchronized so that two threads calling at the same time still start main only once; every
     * call, the first included, then waits for the event queue to run all work posted before it.
     */
    static synchronized Toolbox app() throws Exception {
        if (toolbox == null) {
            ToolboxController.main(new String[0]);
            toolbox = (Toolbox) frame(Toolbox.class);
        }
        SwingUtilities.invokeAndWait(() -> { });
        return toolbox;
    }

    static String msg(String key) {
        return ToolboxController.getMsgs().getString(key);
    }

    /** Clicks the button or menu item labelled by the key, then waits for the event thread. */
    static void click(String key) throws Exception {
        // If no button carries that label, find returns null and the method reference on the next
        // line throws NullPointerException.
        AbstractButton button = find(app(), AbstractButton.class, b -> msg(key).equals(b.getText()));
        // Posted with invokeLater so that a click opening a modal dialog does not block the test
        // thread; the app() call that follows still returns, because a modal dialog keeps
        // dispatching events.
        SwingUtilities.invokeLater(button::doClick);
        app();
    }

    static Toolbox connect(String path) throws Exception {
        Toolbox t = app();
        SwingUtilities.invokeAndWait(() -> {
            // Leaves the selection unchanged when no listed pad has the path, so the click then
            // connects whichever pad was selected.
            for (int i = 0; i < t.devices.getItemCount(); i++)
                if (t.devices.getItemAt(i).getPath().equals(path))
                    t.devices.setSelectedIndex(i);
        });
        click("toolbox.connect");
        return t;
    }

    static void disconnect() throws Exception {
        // Clicking only while the button offers disconnect makes this a no-op, apart from the
        // flush, when nothing is connected.
        if (app().connect.getText().equals(msg("toolbox.disconnect")))
            click("toolbox.disconnect");
        app();
    }

    /** An open handle of the pad at the path, apart from the program's own. */
    static Device pad(String path) throws IOException {
        // The handle is opened anew on each call; when the pad is absent, the IOException below
        // counts as "not yet" inside waitFor.
        for (Device device : DeviceManager.getAttachedDevices())
            if (device.getPath().equals(path)) {
                device.open();
                return device;
            }
        throw new IOException(path + " is not attached");
    }

    /** Answers the file chooser that the last click opened. */
    static void choose(File file) throws Exception {
        JFileChooser chooser = waitFor(() -> showing(JFileChooser.class));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The message of the message dialog shown next, which is then closed. */
    static String message() throws Exception {
        JOptionPane pane = waitFor(() -> showing(JOptionPane.class));
        // Disposing the dialog's window closes it without choosing an option; the message is read
        // afterwards from the pane, and a null message comes back as "null".
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return String.valueOf(pane.getMessage());
    }

    static <T extends Component> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            // Only showing windows are searched, in Window.getWindows order, and the window itself
            // is never matched, only components inside it.
            T found = window.isShowing() ? find(window, type, c -> true) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    static Frame frame(Class<? extends Frame> type) throws Exception {
        return waitFor(() -> {
            for (Frame frame : Frame.getFrames())
                if (type.isInstance(frame) && frame.isShowing())
                    return frame;
            return null;
        });
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // A JMenu's items sit in its popup rather than among its components, so getMenuComponents
        // is what lets click reach menu items; the search is depth-first and returns a matching
        // container before looking at its children.
        for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** All the text of a window's labels and text components. */
    static String text(Container root) throws BadLocationException {
        StringBuilder text = new StringBuilder();
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel)
                text.append(((JLabel) c).getText()).append('\n');
            if (c instanceof JTextComponent)
                text.append(((JTextComponent) c).getDocument().getText(0, ((JTextComponent) c).getDocument().getLength())).append('\n');
            // Labels and text components are containers too, so their children are also visited
            // after their own text.
            if (c instanceof Container)
                text.append(text((Container) c));
        }
        return text.toString();
    }

    /** Waits up to 20 seconds for a value that is not null nor false; a failing call counts as none. */
    static <T> T waitFor(Callable<T> condition) throws InterruptedException {
        // 400 tries 50 ms apart give the 20 seconds, plus whatever time the condition itself
        // takes.
        for (int i = 0; i < 400; i++) {
            try {
                T value = condition.call();
                // Treating Boolean.FALSE as no value lets boolean conditions such as file::exists
                // be polled like any other.
                if (value != null && !Boolean.FALSE.equals(value))
                    return value;
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }
}
