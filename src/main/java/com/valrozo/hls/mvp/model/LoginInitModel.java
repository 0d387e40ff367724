/*
 * Keeps the logged-in user's profile in the UtilsCache key-value store, so values outlive any one
 * object. Each setter assigns its field and then writes the same value to the cache under a fixed
 * key. Each getter reads only from the cache, never from the field. getInstance creates one shared
 * instance on first use, and setInstance can replace it. The whole login response can also be kept
 * as one JSON string under "loginMap" and read back as a map.
 */
package com.valrozo.hls.mvp.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.obsadex.frame.utils.UtilsCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LoginInitModel implements Serializable {
    /**
     * Shared instance: getInstance creates it on first call, and setInstance replaces it with any
     * value.
     */
    private static LoginInitModel instance;
    private String appId;
    private String clientId;
    private String id;
    private String name;
    private String logo;
    private String phone;
    private String status;
    private String userLevel;//用户的身份级别


    public static LoginInitModel getInstance() {
        if (instance == null) {
            instance = new LoginInitModel();
        }
        return instance;
    }

    public static void setInstance(LoginInitModel instance) {
        LoginInitModel.instance = instance;
    }

    //Key-Value方法
    public Map<String, Object> getLoginMap() {
        // With nothing cached this returns a new empty map, never null. Values keep their JSON
        // types (a number comes back as a Double, an object as a map).
        String loginMapStr = UtilsCache.getInstance().getString("loginMap");
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(loginMapStr)) {
            Gson gson = new Gson();
            map = gson.fromJson(loginMapStr, map.getClass());
        }
        return map;
    }

    /**
     * Stores the response text as it is; null or empty text is ignored, so the previously cached
     * map is kept.
     */
    public void setLoginMap(String result) {
        if (!TextUtils.isEmpty(result)) {
            UtilsCache.getInstance().putString("loginMap", result);
        }
    }

    /**
     * Unlike the String overload, this always writes; an empty map is serialized as {} and
     * replaces the earlier value.
     */
    public void setLoginMap(Map<String, String> map) {
        Gson gson = new Gson();
        String loginMapStr = gson.toJson(map);
        UtilsCache.getInstance().putString("loginMap", loginMapStr);
    }

    /**
     * Getters like this one return whatever UtilsCache holds for the key, so a value saved by an
     * earlier instance is still seen.
     */
    public String getAppId() {
        return UtilsCache.getInstance().getString("appId");
    }

    /**
     * The field and the cache are set together; later reads go to the cache, not to the field.
     */
    public void setAppId(String appId) {
        this.appId = appId;
        UtilsCache.getInstance().putString("appId", this.appId);
    }

    public String getClientId() {
        return UtilsCache.getInstance().getString("clientId");
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        UtilsCache.getInstance().putString("clientId", this.clientId);
    }

    public String getId() {
        return UtilsCache.getInstance().getString("id");
    }

    public void setId(String id) {
        this.id = id;
        UtilsCache.getInstance().putString("id", this.id);
    }

    public String getName() {
        return UtilsCache.getInstance().getString("name");
    }

    public void setName(String name) {
        this.name = name;
        UtilsCache.getInstance().putString("name", this.name);
    }

    public String getLogo() {
        return UtilsCache.getInstance().getString("logo");
    }

    public void setLogo(String logo) {
        this.logo = logo;
        UtilsCache.getInstance().putString("logo", this.logo);
    }

    public String getPhone() {
        return UtilsCache.getInstance().getString("phone");
    }

    public void setPhone(String phone) {
        this.phone = phone;
        UtilsCache.getInstance().putString("phone", this.phone);
    }

    public String getStatus() {
        return UtilsCache.getInstance().getString("status");
    }

    public void setStatus(String status) {
        this.status = status;
        UtilsCache.getInstance().putString("status", this.status);
    }

    public String getUserLevel() {
        return UtilsCache.getInstance().getString("userLevel");
    }

    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
        UtilsCache.getInstance().putString("userLevel", this.userLevel);
    }
}
