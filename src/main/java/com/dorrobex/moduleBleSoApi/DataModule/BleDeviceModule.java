package com.dorrobex.moduleBleSoApi.DataModule;

/**
 * A device as the page sees it; Gson turns it into the "bleDevice" JSON {name, address}.
 */
public class BleDeviceModule {

    /**
     * The field names are the JSON keys, so renaming them changes the output.
     */
    private String name;
    private String address;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
