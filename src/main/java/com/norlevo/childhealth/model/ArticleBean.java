/*
 * Read-only article record with no setters: ids, title, author, body, creation time, a numeric
 * type and the list of images. All values come from outside, so each getter returns null or 0
 * until they are set.
 */
package com.norlevo.childhealth.model;

import java.util.List;

/**
 * A health-science article. The author's name is keyed "nickName" here, unlike the other beans.
 */
public class ArticleBean {

    private int id;
    private int userId;
    private String title;
    private String nickName;
    private String content;
    /**
     * Kept as the string received; no parsing is done here.
     */
    private String createTime;
    private int healthScienceType;
    /**
     * The getter returns this list itself, which is null if it was never set.
     */
    private List<ImgListDTO> imgList;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getNickName() {
        return nickName;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getHealthScienceType() {
        return healthScienceType;
    }

    public List<ImgListDTO> getImgList() {
        return imgList;
    }

    /**
     * One image of the article.
     */
    public static class ImgListDTO {

        private String imgUrl;

        public String getImgUrl() {
            return imgUrl;
        }
    }
}
