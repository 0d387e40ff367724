/*
 * Receives the result of a request, on success or on failure.
 */
package com.obsadex.frame.net;

/**
 * 该类是网络请求的对外统一接口
 */
public interface RequestCallback<T> {

    void onRequestSuccess(T result);

    void onRequestFailure(T t);
}
