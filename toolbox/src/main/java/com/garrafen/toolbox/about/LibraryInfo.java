/*
 * Reads one library's five descriptive fields from properties keyed by its index, for the About
 * window's library list.
 */
package com.garrafen.toolbox.about;

import java.util.Properties;

/**
 * A library the program uses, read from the library.N.* properties.
 */
public class LibraryInfo {
    final String name;
    final String version;
    final String website;
    final String license;
    final String description;

    public LibraryInfo(Properties props, int index) {
        // For index 2 the keys are "library.2.name" and so on; a key absent from the properties
        // leaves that field null.
        String prefix = "library." + index + ".";

        name = props.getProperty(prefix + "name");
        version = props.getProperty(prefix + "version");
        website = props.getProperty(prefix + "website");
        license = props.getProperty(prefix + "license");
        description = props.getProperty(prefix + "description");
    }
}
