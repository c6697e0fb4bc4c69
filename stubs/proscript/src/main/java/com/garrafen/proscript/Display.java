package com.garrafen.proscript;

/**
 * Stand-in for the pad library's display description; a pad without a display is 0 by 0.
 */
public final class Display {
    private final int width;
    private final int height;

    Display(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
