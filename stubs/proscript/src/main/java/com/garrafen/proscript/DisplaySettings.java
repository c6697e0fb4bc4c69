package com.garrafen.proscript;

/**
 * Stand-in for the pad library's display settings.
 */
public final class DisplaySettings {
    private int brightness;
    private int contrast;

    DisplaySettings(int brightness, int contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
    }

    DisplaySettings(DisplaySettings s) {
        this(s.brightness, s.contrast);
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    /** The simulated pad applies the settings as they are written, whatever the command. */
    public void setSetCommand(int setCommand) {
    }
}
