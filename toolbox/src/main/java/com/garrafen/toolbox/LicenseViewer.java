/*
 * Swing window that reports license status. Each setVisible call asks LicenseManager for the
 * license files it found. It then fills three read-only panes: the granted entitlements, the
 * failed evaluations with their reasons, and the files plus the search path. The constructor
 * builds the components before anything is shown, so loadLicenses always writes to panes that
 * already exist.
 */
package com.garrafen.toolbox;

import com.garrafen.licenses.Entitlement;
import com.garrafen.licenses.LicenseEvaluation;
import com.garrafen.licenses.LicenseFile;
import com.garrafen.licenses.LicenseManager;
import com.garrafen.toolbox.resources.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LicenseViewer extends javax.swing.JFrame {

    /**
     * Lists the assignments of evaluations that were not valid, each followed by its reasons.
     */
    private javax.swing.JTextPane entitlementsFailed;
    /**
     * Lists each entitlement type once, with its value and type description.
     */
    private javax.swing.JTextPane entitlementsGranted;
    /**
     * Lists each license file with its load outcome, then the search path.
     */
    private javax.swing.JTextPane licensesFound;

    public LicenseViewer() {
        try {
            // Set before initComponents so the components are created with the system look; if
            // this fails, Swing's default stays.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            // Keep the default look and feel
        }
        setIconImage(new javax.swing.ImageIcon(Resources.class.getResource("icon.png")).getImage());
        initComponents();
        // Runs after pack() in initComponents because centering needs the final window size; a
        // null argument centers the window on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Builds three texts in one pass over the license files: sb for files and search path, granted
     * for entitlements, invalid for failed evaluations. No pane is touched until all three are
     * built.
     */
    private void loadLicenses() {
        StringBuilder sb = new StringBuilder();
        StringBuilder granted = new StringBuilder();
        StringBuilder invalid = new StringBuilder();

        // Matched by type only, so the first entitlement seen for a type wins. If two licenses
        // grant type A with values 5 and then 10, only value 5 is shown.
        List<Entitlement> uniqueEntitlements = new ArrayList<>();
        for (LicenseFile lf : LicenseManager.getLicenses()) {
            sb.append(lf.getPath()).append('\n');

            if (lf.isLoaded()) {
                sb.append("----Loaded Successfully\n");

                for (LicenseEvaluation ev : lf.getEvaluations()) {
                    // Entitlements are gathered from every evaluation of a loaded file, whether or
                    // not that evaluation is valid.
                    for (Entitlement e : ev.getEntitlements()) {
                        //Only display unique entitlements
                        boolean found = false;
                        for (Entitlement ue : uniqueEntitlements) {
                            if (ue.getType().equals(e.getType())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            uniqueEntitlements.add(e);
                        }
                    }

                    if (!ev.isValid()) {
                        // For a failed evaluation, the assignment's own entitlements are listed,
                        // for example "Possible Entitlements (assignment 7): A (5) B (1)". One
                        // indented line per reason follows.
                        invalid.append("Possible Entitlements (assignment ").append(ev.getAssignment().getId()).append("): ");
                        for (Entitlement e : ev.getAssignment().getEntitlements()) {
                            invalid.append(e.getType()).append(" (").append(e.getValue()).append(") ");
                        }
                        invalid.append("\n");

                        for (String reason : ev.getReasons()) {
                            invalid.append("    --").append(reason).append("\n");
                        }
                    }
                }
            } else {
                // A file that failed to load adds no entitlements and no failure reasons, only its
                // error.
                sb.append("----Failed to load: ").append(lf.getError()).append('\n');
            }
        }

        for (Entitlement e : uniqueEntitlements) {
            granted.append("Entitlement: ").append(e.getType()).append(" (").append(e.getValue()).append(")").append("\n");
            // The description has no newline of its own, so the two that follow leave a blank line
            // between entries.
            granted.append(e.getTypeDescription());
            granted.append("\n\n");
        }
        sb.append("\nLicense file search path:\n");

        // The search path is listed after all files, whether or not any license file was found.
        for (File p : LicenseManager.getLicensePath()) {
            sb.append("----").append(p.getAbsolutePath()).append("\n");
        }

        //Set results
        entitlementsGranted.setText(granted.toString());
        entitlementsFailed.setText(invalid.toString());
        licensesFound.setText(sb.toString());

        //Set scroll to top
        entitlementsGranted.setCaretPosition(0);
        entitlementsFailed.setCaretPosition(0);
        licensesFound.setCaretPosition(0);
    }

    /**
     * Reloads on every call, including setVisible(false) from the OK button, so the panes reflect
     * what LicenseManager returns each time the window is shown.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        //Show the license info
        loadLicenses();
    }

    /**
     * Creates the labels, read-only panes and OK button, and takes every visible string from the
     * Strings resource bundle. A missing key throws MissingResourceException. The components are
     * then laid out with GroupLayout.
     */
    private void initComponents() {

        javax.swing.JLabel jLabel1 = new javax.swing.JLabel();
        javax.swing.JLabel jLabel2 = new javax.swing.JLabel();
        javax.swing.JScrollPane jScrollPane2 = new javax.swing.JScrollPane();
        entitlementsFailed = new javax.swing.JTextPane();
        javax.swing.JLabel jLabel3 = new javax.swing.JLabel();
        javax.swing.JScrollPane jScrollPane3 = new javax.swing.JScrollPane();
        licensesFound = new javax.swing.JTextPane();
        javax.swing.JButton okButton = new javax.swing.JButton();
        javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        entitlementsGranted = new javax.swing.JTextPane();

        java.util.ResourceBundle msgs = java.util.ResourceBundle.getBundle("com/garrafen/toolbox/intl/Strings"); // NOI18N
        setTitle(msgs.getString("LicenseViewer.title")); // NOI18N
        // With resizing off, the size computed by pack() below is the window's final size.
        setResizable(false);

        jLabel1.setText(msgs.getString("LicenseViewer.entitlementsGrantedLabel.text")); // NOI18N

        jLabel2.setText(msgs.getString("LicenseViewer.entitlementsFailedLabel.text")); // NOI18N

        entitlementsFailed.setEditable(false);
        jScrollPane2.setViewportView(entitlementsFailed);

        jLabel3.setText(msgs.getString("LicenseViewer.licensesFoundLabel.text")); // NOI18N

        licensesFound.setEditable(false);
        jScrollPane3.setViewportView(licensesFound);

        okButton.setText(msgs.getString("LicenseViewer.okButton.text")); // NOI18N
        // Only hides the window without disposing it, so it can be shown again.
        okButton.addActionListener(e -> okButtonActionPerformed());

        entitlementsGranted.setEditable(false);
        jScrollPane1.setViewportView(entitlementsGranted);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The three scroll panes share one width. The label row's preferred gap of 275 widens the
        // layout's preferred width beyond the label text.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1)
                    .addComponent(jScrollPane3)
                    .addComponent(jScrollPane2)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 89, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3))
                        .addGap(0, 275, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Top to bottom, each label is followed by its pane, then comes OK. The panes have fixed
        // heights of 96, 109 and 81 pixels, so longer text scrolls.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 96, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 81, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(okButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Must come after all components and groups are added, since it sizes the frame from their
        // preferred sizes.
        pack();
    }

    private void okButtonActionPerformed() {
        setVisible(false);
    }
}
