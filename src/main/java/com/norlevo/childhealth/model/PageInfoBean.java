/*
 * Holds the page to request and whether the last response was the final page; callers move to
 * another page with setPageNum.
 */
package com.norlevo.childhealth.model;

/**
 * Paging state of a list request. A new instance asks for the first page, which the server
 * numbers 1.
 */
public class PageInfoBean {

    private int pageNum = 1;
    /**
     * No setter and no initializer, so it is false on a new instance until the object is filled
     * from outside.
     */
    private boolean isLastPage;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public boolean isLastPage() {
        return isLastPage;
    }
}
