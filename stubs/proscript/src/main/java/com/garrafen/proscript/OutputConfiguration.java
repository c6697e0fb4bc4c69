package com.garrafen.proscript;

/**
 * Stand-in for the pad library's output configuration. A copy, written back with
 * Device.setOutputConfiguration; one written with load-factory-settings set puts back the factory
 * values.
 */
public final class OutputConfiguration {
    long outputReport;
    private int packetsPerSecond;
    private int outputMode;
    private int compressionMode;
    boolean loadFactorySettings;

    OutputConfiguration(long outputReport, int packetsPerSecond, int outputMode, int compressionMode) {
        this.outputReport = outputReport;
        this.packetsPerSecond = packetsPerSecond;
        this.outputMode = outputMode;
        this.compressionMode = compressionMode;
    }

    OutputConfiguration(OutputConfiguration c) {
        this(c.outputReport, c.packetsPerSecond, c.outputMode, c.compressionMode);
    }

    public long getOutputReport() {
        return outputReport;
    }

    public int getPacketsPerSecond() {
        return packetsPerSecond;
    }

    public void setPacketsPerSecond(int packetsPerSecond) {
        this.packetsPerSecond = packetsPerSecond;
    }

    public int getOutputMode() {
        return outputMode;
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    public int getCompressionMode() {
        return compressionMode;
    }

    public void setCompressionMode(int compressionMode) {
        this.compressionMode = compressionMode;
    }

    public void setLoadFactorySettings() {
        loadFactorySettings = true;
    }

    /** The simulated pad keeps every setting it is given, so this only marks the request. */
    public void setSaveAsDefault() {
    }
}
