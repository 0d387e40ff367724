/*
 * A mutable holder for the signed-in user's profile on the personal centre screen, filled through
 * its setters. It exposes getters only for the avatar, name, level name, WeChat binding and WeChat
 * nickname, so code outside can read back only those five values.
 */
package com.valrozo.hls.mvp.model;

import java.io.Serializable;

/**
 * 个人中心用户信息
 */
public class UserCenterInfoModel implements Serializable {
    /**
     * Write-only in this class, like phone, status and userLevel: each has a setter but no getter.
     */
    private String id;
    private String headImg;
    private String name;
    private String phone;
    private String status;
    private String userLevel;
    private String levelName;
    /**
     * 是否绑定微信，1 已绑定；未知时为null
     */
    private Integer isBindWechat;
    /**
     * Null until set; it has no tie in code to isBindWechat, so a caller must not assume it is
     * filled when the account is bound.
     */
    private String wxNickName;

    public void setId(String id) {
        this.id = id;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public Integer getIsBindWechat() {
        return isBindWechat;
    }

    public void setIsBindWechat(Integer isBindWechat) {
        this.isBindWechat = isBindWechat;
    }

    public String getWxNickName() {
        return wxNickName;
    }

    public void setWxNickName(String wxNickName) {
        this.wxNickName = wxNickName;
    }
}
