package com.garrafen.proscript;

/**
 * Stand-in for the pad library's peripheral configuration: how the card reader reports a swipe.
 */
public final class PeripheralConfiguration {
    private int magCardOutput;

    PeripheralConfiguration(int magCardOutput) {
        this.magCardOutput = magCardOutput;
    }

    public int getMagCardOutput() {
        return magCardOutput;
    }

    public void setMagCardOutput(int magCardOutput) {
        this.magCardOutput = magCardOutput;
    }

    /** The simulated pad keeps every setting it is given, so this only marks the request. */
    public void setSaveAsDefault() {
    }
}
