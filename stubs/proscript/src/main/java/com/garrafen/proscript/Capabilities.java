package com.garrafen.proscript;

/**
 * Stand-in for the pad library's capabilities: the parts a pad has.
 */
public final class Capabilities {
    private final int displayId;
    private final int cardReader;
    private final boolean screensResources;

    Capabilities(int displayId, int cardReader, boolean screensResources) {
        this.displayId = displayId;
        this.cardReader = cardReader;
        this.screensResources = screensResources;
    }

    public int getDisplayId() {
        return displayId;
    }

    public int getCardReader() {
        return cardReader;
    }

    public boolean getSupportsScreensResources() {
        return screensResources;
    }
}
