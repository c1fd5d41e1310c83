/*
 * Mutable tab record: typeId and typeName have setters, so tabs such as the typeId 0 tab can be
 * built locally as well as received. select marks the chosen tab.
 */
package com.norlevo.childhealth.model;

/**
 * An article type (a science tab). typeId 0 is the local "my" tab.
 */
public class ScienceTitleBean {

    private int typeId;
    private String typeName;
    private boolean select;

    /**
     * A no-arg constructor, so a tab can be created empty and then filled with the setters.
     */
    public ScienceTitleBean() {
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
