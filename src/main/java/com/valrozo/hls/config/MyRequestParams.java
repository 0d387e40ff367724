package com.valrozo.hls.config;

import com.obsadex.frame.ObsaDex;
import com.obsadex.frame.net.biz.BaseClassLoader;

import java.io.File;
import java.util.HashMap;

import org.xutils.http.RequestParams;

/**
 * 带公共参数的请求参数
 * getPublicParams adds the fields of ApiConfig.PublicParams as body parameters (xUtils moves
 * them into the query string on GET). Adding a File body parameter turns the request into
 * multipart/form-data; without a File a POST stays a url-encoded form.
 */
public class MyRequestParams {

    public static RequestParams getPublicParams(String url) {
        RequestParams params = new FileAwareRequestParams(url);
        HashMap<String, String> publicParams = new HashMap<>();
        try {
            publicParams = BaseClassLoader.getPublicParams(MyRequestParams.class, ObsaDex.getInstance().context);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        for (String key : publicParams.keySet()) {
            params.addBodyParameter(key, publicParams.get(key));
        }
        return params;
    }

    /**
     * xUtils sends a File only as a multipart part, which it does only when the params are
     * marked multipart. This subclass declares no fields, because xUtils turns a subclass's
     * fields into parameters.
     */
    private static class FileAwareRequestParams extends RequestParams {

        FileAwareRequestParams(String uri) {
            super(uri);
        }

        @Override
        public void addBodyParameter(String name, Object value, String contentType, String fileName) {
            if (value instanceof File) {
                setMultipart(true);
            }
            super.addBodyParameter(name, value, contentType, fileName);
        }
    }
}
