package com.garrafen.proscript;

/**
 * Stand-in for the pad library's version information: the firmware and the chip it runs on.
 */
public final class Version {
    private final String firmwareVersion;
    private final String chipFamily;
    private final String chipVariant;

    Version(String firmwareVersion, String chipFamily, String chipVariant) {
        this.firmwareVersion = firmwareVersion;
        this.chipFamily = chipFamily;
        this.chipVariant = chipVariant;
    }

    public String getFirmwareVersionString() {
        return firmwareVersion;
    }

    public String getChipFamily() {
        return chipFamily;
    }

    public String getChipVariant() {
        return chipVariant;
    }
}
