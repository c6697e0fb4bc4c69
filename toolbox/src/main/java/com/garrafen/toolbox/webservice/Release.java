package com.garrafen.toolbox.webservice;

import java.util.Date;
import java.util.List;

/**
 * One firmware release and its files, one for each chip family and variant it runs on.
 */
public class Release {
    private int id;
    private String version;
    private Date date;
    private List<ReleaseFile> files;

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public Date getDate() {
        return date;
    }

    public List<ReleaseFile> getFiles() {
        return files;
    }
}
