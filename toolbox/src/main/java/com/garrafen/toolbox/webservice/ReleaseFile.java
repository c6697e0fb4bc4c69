package com.garrafen.toolbox.webservice;

/**
 * A file of a firmware release, named by chip family and variant, for example PSC100_PSC101.
 */
public class ReleaseFile {
    private String name;

    public String getName() {
        return name;
    }
}
