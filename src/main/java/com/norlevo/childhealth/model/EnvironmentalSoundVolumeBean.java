/*
 * Immutable reading whose volume and time are fixed at construction.
 */
package com.norlevo.childhealth.model;

/**
 * A loud environmental reading: its volume and when it was taken (ms).
 */
public class EnvironmentalSoundVolumeBean {

    private final double volume;
    private final long time;

    public EnvironmentalSoundVolumeBean(double volume, long time) {
        this.volume = volume;
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
