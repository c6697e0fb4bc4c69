package com.garrafen.toolbox;

import com.garrafen.proscript.OutputConfiguration;

/**
 * The settings of a pad kept across the disconnect of a firmware update, restored to the pad whose
 * UUID matches once it is attached again.
 */
class PreviousValues {
    private final OutputConfiguration outputSettings;
    private final byte[] calibration;
    private final String uuid;

    PreviousValues(OutputConfiguration outputSettings, byte[] calibration, String uuid) {
        this.outputSettings = outputSettings;
        this.calibration = calibration;
        this.uuid = uuid;
    }

    OutputConfiguration getOutputSettings() {
        return outputSettings;
    }

    byte[] getCalibration() {
        return calibration;
    }

    String getUuid() {
        return uuid;
    }
}
