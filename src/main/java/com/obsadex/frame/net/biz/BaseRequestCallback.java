/*
 * Adapts the raw RequestCallback to two abstract methods that subclasses implement, passing each
 * result through unchanged; because the raw type is used, results arrive as Object.
 */
package com.obsadex.frame.net.biz;

import com.obsadex.frame.net.RequestCallback;

/**
 * 请求返回的业务基类
 */
public abstract class BaseRequestCallback implements RequestCallback {

    @Override
    public void onRequestSuccess(Object result) {
        onRequestSucceed(result);
    }

    @Override
    public void onRequestFailure(Object result) {
        onRequestFailed(result);
    }

    /**
     * 请求成功
     * @param result
     */
    public abstract void onRequestSucceed(Object result);
    /**
     * 请求失败
     * @param result
     */
    public abstract void onRequestFailed(Object result);


}
