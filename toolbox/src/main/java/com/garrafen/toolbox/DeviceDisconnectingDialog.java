package com.garrafen.toolbox;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * The message shown when the connected pad is disconnected. It is not modal, so the reading thread
 * that shows it goes on; the next attach disposes it.
 */
class DeviceDisconnectingDialog {

    JDialog createDialog() {
        JDialog dialog = new JOptionPane(ToolboxController.getMsgs().getString("toolbox.disconnected.message"), JOptionPane.WARNING_MESSAGE)
                .createDialog(ToolboxController.getMsgs().getString("toolbox.disconnected.title"));
        dialog.setModal(false);
        dialog.setVisible(true);
        return dialog;
    }
}
