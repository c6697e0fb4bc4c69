package com.garrafen.proscript;

/**
 * Stand-in for the pad library's firmware update listener.
 */
public interface FirmwareListener {

    /** Called as the update goes, with the part written so far, from 0 to 100. */
    void progress(int percent);
}
