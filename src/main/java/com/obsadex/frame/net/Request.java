/*
 * Builds and sends an xUtils HTTP request whose address and shared parameters come from
 * reflection. The constructor joins ObsaDex's base url with the path field of the matching
 * ApiConfig Params class and loads the Public parameters. Callers may then replace the user and
 * header maps before calling get or upload. createParams merges all of these into RequestParams,
 * and the reply goes to an XUtilsCall, which turns it into the result model.
 */
package com.obsadex.frame.net;

import com.obsadex.frame.ObsaDex;
import com.obsadex.frame.net.biz.BaseClassLoader;
import com.obsadex.frame.net.biz.BaseResult;
import com.obsadex.frame.net.biz.XUtilsCall;
import com.obsadex.frame.utils.SysoutUtils;

import java.io.File;
import java.util.HashMap;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class Request<R extends BaseResult> {

    private HashMap<String, Object> mArguments = new HashMap<String, Object>();
    /**
     * Public parameters read from ApiConfig$PublicParams; stays empty if the path lookup in the
     * constructor throws before this is assigned.
     */
    private HashMap<String, String> mMap = new HashMap<String, String>();
    //存放用户体参数
    private HashMap<String, String> userMap = new HashMap<String, String>();
    //存放头部参数
    private HashMap<String, String> headerMap = new HashMap<String, String>();
    private String url;


    /**
     * 构造函数
     */
    public Request() {


        System.out.println("init requrest");
        // If a lookup throws one of the caught exceptions, the request is still built but url
        // stays null; only the message is logged.
        try {
            String base = ObsaDex.getInstance().url;
            // For a subclass named DemoPersenter, this reads the path field of <app
            // package>.config.ApiConfig$DemoParams.
            String browse = BaseClassLoader.getAttr("path", this.getClass(), ObsaDex.getInstance().context);
            mMap = BaseClassLoader.getPublicParams(getClass(), ObsaDex.getInstance().context);
            this.url = base + browse;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            SysoutUtils.out("error----" + e.getMessage());
        } catch (InstantiationException e) {
            e.printStackTrace();
            SysoutUtils.out("error----" + e.getMessage());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            SysoutUtils.out("error----" + e.getMessage());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            SysoutUtils.out("error----" + e.getMessage());
        }


    }

    /**
     * 设置请求参数
     * 对应的名称
     *
     * @param userMap
     */
    public void setUserParams(HashMap<String, String> userMap) {
        // The given map replaces the default empty one, so passing null makes createParams throw
        // when it iterates it.
        this.userMap = userMap;
    }

    /**
     * 设置头部请求参数
     *
     * @param headerMap
     */
    public void setHeaderParams(HashMap<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    /**
     * Get方式获取请求内容
     *
     * @param callback
     */
    public void get(RequestCallback<R> callback) {
        RequestParams params = createParams(null, url);
        SysoutUtils.out("url-----" + params.toString());
        x.http().get(params, new XUtilsCall<R>(callback, this.getClass()));
    }

    /**
     * 带文件的参数上传请求
     *
     * @param callback
     * @param fileKey  参数，切记，key是文件的本地路径
     */
    public void upload(RequestCallback<R> callback, String fileKey) {
        // The map key is the local file path and the value is the part name, so the file is sent
        // under the name file_key.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(fileKey, "file_key");
        RequestParams params = createParams(map, url);
        SysoutUtils.out("url-----" + params.toString());
        // A file part needs a request body, so the upload is a multipart POST.
        x.http().post(params, new XUtilsCall<R>(callback, this.getClass()));
    }


    /**
     * 创建请求参数信息
     *
     * @param map
     * @return
     */
    private RequestParams createParams(HashMap<String, String> map, String url) {

        // Entries are added in this order: public parameters, headers, user parameters, then any
        // file parts.
        RequestParams params = new RequestParams(url);
        for (String key : mMap.keySet()) {
            params.addParameter(key, mMap.get(key));
        }

        for (String key : headerMap.keySet()) {
            params.addHeader(key, headerMap.get(key));
        }
        for (String key : userMap.keySet()) {
            params.addParameter(key, userMap.get(key));
        }
        // get passes null here, so its request carries no file part.
        if (map == null) {
            return params;
        }

        for (String key : map.keySet()) {
            File file = new File(key);
            if (file.exists()) {
                // xUtils sends a File as a file part only in a multipart body.
                params.setMultipart(true);
                params.addBodyParameter(map.get(key), file);
            } else {
                // A missing file is only logged, and the request is still sent without it.
                System.out.println("file_error============文件路径异常");
            }
        }
        return params;
    }

}
