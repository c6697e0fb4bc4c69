package com.garrafen.toolbox.webservice;

import java.util.List;

/**
 * The firmware project of the web service, with all of its releases.
 */
public class Project {
    private List<Release> releases;

    public List<Release> getReleases() {
        return releases;
    }
}
