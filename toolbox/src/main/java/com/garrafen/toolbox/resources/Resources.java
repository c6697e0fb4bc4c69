package com.garrafen.toolbox.resources;

/**
 * Anchors the toolbox's image and licence resources, which lie in this package.
 */
public final class Resources {

    private Resources() {
    }
}
