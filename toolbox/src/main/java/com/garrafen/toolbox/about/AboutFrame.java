/*
 * Builds an About window with a header label at the top and two tabs below it. The header shows
 * the icon, the bold name, the version, the date in the default locale's date-time style and the
 * blurb. One tab shows the licence, decoded from RTF bytes; the other lists libraries. The
 * constructor fills everything except that list, which callers extend afterwards through
 * addLibrary, one entry per call.
 */
package com.garrafen.toolbox.about;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * The About box: the program's name, version, build date and description, its licence, and the
 * libraries it uses.
 */
public class AboutFrame extends JFrame {
    /**
     * Kept as a field so addLibrary can append to it after construction; 8 rows by 50 columns sets
     * its preferred size inside the scroll pane.
     */
    private final JTextArea libraries = new JTextArea(8, 50);

    public AboutFrame(String name, Version version, Date date, String blurb, BufferedImage icon, byte[] license) throws IOException, BadLocationException {
        super(name);
        JTextPane licenseText = new JTextPane();
        JTabbedPane tabs = new JTabbedPane();

        setIconImage(icon);
        licenseText.setEditorKit(new RTFEditorKit());
        // Reading goes through getEditorKit, so the RTF kit must be installed on the line above
        // first; a failed read propagates as one of the exceptions the constructor declares.
        licenseText.getEditorKit().read(new ByteArrayInputStream(license), licenseText.getDocument(), 0);
        licenseText.setEditable(false);
        libraries.setEditable(false);
        tabs.addTab("License", new JScrollPane(licenseText));
        tabs.addTab("Libraries", new JScrollPane(libraries));
        add(new JLabel("<html><b>" + name + "</b> " + version + "<br>" + DateFormat.getDateTimeInstance().format(date)
                + "<br>" + blurb + "</html>", new ImageIcon(icon), JLabel.LEADING), BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        setSize(520, 360);
        setLocationRelativeTo(null);
    }

    public void addLibrary(LibraryInfo library) {
        // Each entry takes three lines: name "lib", version "2.1", licence "L", website "w" and
        // description "d" give "lib 2.1 (L)", then "    w" and "    d". A missing property prints
        // as "null".
        libraries.append(library.name + " " + library.version + " (" + library.license + ")\n    " + library.website + "\n    " + library.description + "\n");
    }
}
