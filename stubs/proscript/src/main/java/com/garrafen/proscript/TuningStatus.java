package com.garrafen.proscript;

/**
 * Stand-in for the pad library's tuning status.
 */
public final class TuningStatus {
    private final boolean tuningMode;

    TuningStatus(boolean tuningMode) {
        this.tuningMode = tuningMode;
    }

    public boolean getTuningMode() {
        return tuningMode;
    }
}
