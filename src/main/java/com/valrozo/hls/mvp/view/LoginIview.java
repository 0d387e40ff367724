/*
 * Callbacks a login screen implements to receive the server's retCode and retMsg for verification,
 * user checks and login.
 */
package com.valrozo.hls.mvp.view;

import java.util.Map;

/**
 *描述：Login网络请求回调
 */

public interface LoginIview {
    void verification(int retCode, String retMsg);

    void checkUser(int retCode, String retMsg , Map<String, String> urls);

    void checkLogin(int retCode, String retMsg);
}
