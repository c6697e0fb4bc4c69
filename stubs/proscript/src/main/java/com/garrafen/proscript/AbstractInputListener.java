package com.garrafen.proscript;

import com.garrafen.proscript.input.MagneticCardSwipe;

/**
 * Stand-in for the pad library's input listener: Device.read hands the pad's input to it.
 */
public abstract class AbstractInputListener {

    public void recieveMagneticStripEvent(MagneticCardSwipe cardData) {
    }
}
