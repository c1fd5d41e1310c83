/*
 * Read-only tree node with no setters; getDataList returns the list field itself, not a copy.
 */
package com.norlevo.childhealth.model;

import java.util.List;

/**
 * One node of the province, city and district tree; dataList holds the children.
 */
public class AddressBean {

    private Integer id;
    private String name;
    /**
     * Children of this node; the depth of the tree follows from how deeply these lists nest.
     */
    private List<AddressBean> dataList;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<AddressBean> getDataList() {
        return dataList;
    }

    /** The area pickers show each option's text. */
    @Override
    public String toString() {
        return name;
    }
}
