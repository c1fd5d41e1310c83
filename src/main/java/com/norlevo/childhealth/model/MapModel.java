/*
 * Immutable pair of a symptom key and an integer value, both fixed at construction.
 */
package com.norlevo.childhealth.model;

/**
 * One entry of a report's symptom map.
 */
public class MapModel {

    private final String key;
    private final int value;

    public MapModel(String key, int value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }
}
