package com.garrafen.proscript;

/**
 * Stand-in for the pad library's calibration state.
 */
public final class CalibrationState {
    private final boolean calibrationMode;

    CalibrationState(boolean calibrationMode) {
        this.calibrationMode = calibrationMode;
    }

    public boolean isCalibrationMode() {
        return calibrationMode;
    }
}
