/*
 * Holds a three-part version and prints it dotted, so new Version(1, 0, 0) prints as 1.0.0; it
 * does no parsing or comparing.
 */
package com.garrafen.toolbox.about;

/**
 * A version number, major.minor.release.
 */
public class Version {
    private final int major;
    private final int minor;
    private final int release;

    public Version(int major, int minor, int release) {
        this.major = major;
        this.minor = minor;
        this.release = release;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + release;
    }
}
