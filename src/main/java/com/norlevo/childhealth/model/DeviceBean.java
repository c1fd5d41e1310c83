/*
 * Immutable pair of a device's MAC address and name, both fixed at construction.
 */
package com.norlevo.childhealth.model;

/**
 * A stethoscope found by the Bluetooth search. The constructor takes the MAC first.
 */
public class DeviceBean {

    private final String deviceMac;
    private final String deviceName;

    /**
     * Both arguments are Strings, so swapping them still compiles but mixes up MAC and name.
     */
    public DeviceBean(String deviceMac, String deviceName) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
