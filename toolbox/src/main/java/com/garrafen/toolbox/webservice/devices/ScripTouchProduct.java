package com.garrafen.toolbox.webservice.devices;

/**
 * A pad product known to the web service, with its USB vendor and product id.
 */
public class ScripTouchProduct {
    private int id;
    private String name;
    private int vendorId;
    private int productId;

    public int getId() {
        return id;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }
}
