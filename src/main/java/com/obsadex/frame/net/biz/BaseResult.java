/*
 * Carries the retCode and retMsg fields, annotated for Gson by their JSON names. Response models
 * extend it, and XUtilsCall sets ERROR and a message on a fresh instance when a request fails.
 */
package com.obsadex.frame.net.biz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用于网络请求的基类
 * 所有需要作为网络请求返回值必须实现该接口
 */
public class BaseResult implements Serializable {
    /**
     * 请求成功的标示
     */
    public static final String OK = "0";
    /**
     * 请求失败的标示
     */
    public static final String ERROR = "-1";

    /**
     * 用于判断请求是否成功失败的返回字段
     */
    @SerializedName("retCode")
    private String retCode;

    /**
     * 服务器返回内容
     */
    @SerializedName("retMsg")
    private String retMsg;

    public String getmCode() {
        return retCode;
    }

    public void setmCode(String mCode) {
        this.retCode = mCode;
    }

    public String getmMessage() {
        return retMsg;
    }

    public void setmMessage(String mMessage) {
        this.retMsg = mMessage;
    }

}
