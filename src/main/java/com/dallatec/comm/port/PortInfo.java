package com.dallatec.comm.port;

/**
 * The port a device connected on, handed with the connected message.
 */
public class PortInfo {
    public int id;
    public String name;
    public int type;

    /**
     * Plain holder; every field stays public and mutable.
     */
    public PortInfo(int id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }
}
