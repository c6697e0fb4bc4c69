package com.garrafen.proscript;

/**
 * Stand-in for the pad library's screen resource, with its timeout.
 */
public final class Screen {
    private int timeout;

    Screen(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
