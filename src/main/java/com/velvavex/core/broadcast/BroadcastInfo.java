/*
 * Holds a broadcast's serial number and message text; the no-argument form gives serial 0 and an
 * empty message.
 */
package com.velvavex.core.broadcast;

public class BroadcastInfo {

    public String message;

    public int serialNumber = 0;

    public BroadcastInfo(int serialNumber, String message) {
        this.serialNumber = serialNumber;
        this.message = message;
    }

    public BroadcastInfo() {
        this(0, "");
    }
}
