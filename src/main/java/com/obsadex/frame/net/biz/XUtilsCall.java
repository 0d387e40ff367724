/*
 * Bridges an xUtils string callback to a RequestCallback. The reply text is checked by UtilsJSON.
 * On one outcome, a model instance marked ERROR goes to onRequestFailure. Otherwise the text is
 * turned into the model class derived from the request class and passed to onRequestSuccess. The
 * model class is looked up again from the request's class name on every call.
 */
package com.obsadex.frame.net.biz;

import android.text.TextUtils;

import com.obsadex.frame.net.RequestCallback;
import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsJSON;

import org.xutils.common.Callback;

/**
 * 用于对接RequestCall接口，可更改该接口实现网络请求方式
 */
public class XUtilsCall<R extends BaseResult> implements Callback.CommonCallback<String> {
    private final RequestCallback<R> callback;
    /**
     * The Request subclass whose name picks the model class.
     */
    private Class clz;

    public XUtilsCall(final RequestCallback<R> callback, Class clz) {
        this.clz = clz;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String json) {
        R result = null;
        // When isValidate returns true, the reply is treated as malformed and parsing is skipped.
        if (UtilsJSON.isValidate(json)) {
            // 返回的JSON串格式有误 json not formatted
            SysoutUtils.out("json----error" + json);
            Class modelClass = BaseClassLoader.getFieldModelParams(clz);
            // A missing model class or a failed instantiation leaves result null, and
            // onRequestFailure still receives it.
            result = modelClass == null ? null : (R) newResultInstance(modelClass);
            if (result != null) {
                result.setmCode(BaseResult.ERROR);
                result.setmMessage("error");
            }
            callback.onRequestFailure(result);
            return;
        }
        // If no model class is found, null is passed to getJavaBean as the target class.
        result = (R) UtilsJSON.getJavaBean(json, BaseClassLoader.getFieldModelParams(clz));
        callback.onRequestSuccess(result);
        System.out.println(json);
    }

    @Override
    public void onError(Throwable e, boolean isOnCallback) {
        SysoutUtils.out("接口异常" + e.getMessage());
        // Every error gets an ERROR-coded result (message: the error's, else its name), or null if
        // the model class cannot be built, sent to onRequestSuccess, so callers must check there.
        Class modelClass = BaseClassLoader.getFieldModelParams(clz);
        R result = modelClass == null ? null : (R) newResultInstance(modelClass);
        if (result != null) {
            result.setmCode(BaseResult.ERROR);
            result.setmMessage(TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
        }
        callback.onRequestSuccess(result);
    }

    /**
     * Needs an accessible no-argument constructor; instantiation errors are printed and give null.
     */
    protected R newResultInstance(Class<R> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cancellation and completion trigger no callback to the caller.
     */
    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
