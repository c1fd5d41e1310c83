/*
 * Read-only pair of a display name and a dialling code, both as received.
 */
package com.norlevo.childhealth.model;

/**
 * A country or region open for phone numbers; code is the dialling code without "+".
 */
public class OpenCountryRegionBean {

    private String name;
    private String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
