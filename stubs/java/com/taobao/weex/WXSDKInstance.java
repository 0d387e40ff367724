/*
 * Stand-in for the Weex SDK's com.taobao.weex.WXSDKInstance: one Weex page. There is no JS engine
 * or renderer. render/renderByUrl take the bundle text (renderByUrl downloads it with
 * HttpURLConnection on a background thread) and, on the main thread, give the listener a plain
 * view for the page (a FrameLayout holding a TextView with the page name), or call onException
 * when there is nothing to render. The page's side is played by callModuleMethod, which calls a
 * registered module's @JSMethod the way a page's script would; global events fired at the page
 * are recorded (getFiredGlobalEvents). A new instance registers itself with WXSDKManager and
 * onActivityDestroy unregisters it.
 */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {

    public static final String ERR_EMPTY_BUNDLE = "wx_empty_bundle";
    public static final String ERR_DOWNLOAD = "wx_download_failed";

    /** One global event delivered to this page. */
    public static class GlobalEvent {
        public final String eventName;
        public final Map<String, Object> params;

        GlobalEvent(String eventName, Map<String, Object> params) {
            this.eventName = eventName;
            this.params = params;
        }
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WXModule> mModules = new HashMap<>();
    private final List<GlobalEvent> mFiredGlobalEvents = new ArrayList<>();
    private IWXRenderListener mRenderListener;
    private String mBundleUrl;
    private String mTemplate;
    private boolean mDestroyed;

    public WXSDKInstance(Context context) {
        mContext = context;
        WXSDKManager.getInstance().getWXRenderManager().registerInstance(this);
    }

    public Context getContext() {
        return mContext;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    /** Renders the given bundle text; the listener hears about it on the main thread. */
    public void render(final String pageName, final String template, Map<String, Object> options,
                       String jsonInitData, WXRenderStrategy flag) {
        mBundleUrl = null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(pageName, template, ERR_EMPTY_BUNDLE, "empty bundle for page " + pageName);
            }
        });
    }

    /** Downloads the bundle at url on a background thread, then renders it like render. */
    public void renderByUrl(final String pageName, final String url, Map<String, Object> options,
                            String jsonInitData, WXRenderStrategy flag) {
        mBundleUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error;
                try {
                    body = download(url);
                    error = "empty bundle at " + url;
                } catch (IOException | RuntimeException e) {
                    error = "download of " + url + " failed: " + e;
                }
                final String template = body;
                final String msg = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(pageName, template, template == null ? ERR_DOWNLOAD : ERR_EMPTY_BUNDLE, msg);
                    }
                });
            }
        }, "weex-bundle-download").start();
    }

    private static String download(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return WXFileUtils.readAll(in);
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void deliver(String pageName, String template, String errCode, String msg) {
        IWXRenderListener listener = mRenderListener;
        if (mDestroyed || listener == null) return;
        if (template == null || template.isEmpty()) {
            listener.onException(this, errCode, msg);
            return;
        }
        mTemplate = template;
        FrameLayout root = new FrameLayout(mContext);
        TextView label = new TextView(mContext);
        label.setText(pageName);
        root.addView(label);
        listener.onViewCreated(this, root);
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        listener.onRenderSuccess(this, metrics.widthPixels, metrics.heightPixels);
    }

    /** The URL given to renderByUrl, or null if the page was rendered from text. */
    public String getBundleUrl() {
        return mBundleUrl;
    }

    /** The bundle text of the last successful render, or null. */
    public String getTemplate() {
        return mTemplate;
    }

    /** No renderer runs, so a page has nothing to resume, pause or stop. */
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        mDestroyed = true;
        mRenderListener = null;
        WXSDKManager.getInstance().getWXRenderManager().unregisterInstance(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : modules()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : modules()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private synchronized List<WXModule> modules() {
        return new ArrayList<>(mModules.values());
    }

    /** Delivers a global event to this page (recorded; see getFiredGlobalEvents). */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Map<String, Object> copy = params == null ? null : new LinkedHashMap<>(params);
        synchronized (mFiredGlobalEvents) {
            mFiredGlobalEvents.add(new GlobalEvent(eventName, copy));
        }
    }

    /** The global events this page has received, oldest first. */
    public List<GlobalEvent> getFiredGlobalEvents() {
        synchronized (mFiredGlobalEvents) {
            return Collections.unmodifiableList(new ArrayList<>(mFiredGlobalEvents));
        }
    }

    /**
     * The page's side: calls the @JSMethod named method on the module registered under module,
     * as the page's script would. The module object is created once per instance and module
     * name, with mWXSDKInstance set to this instance. Arguments are converted to the parameter
     * types: String parameters take strings as they are, and maps, lists, JSONObject/JSONArray,
     * numbers and booleans as their JSON text; int/Integer parameters take numbers or numeric
     * strings; JSCallback parameters take a JSCallback. Missing trailing arguments are null (0 for
     * int). A uiThread method called off the main thread is posted to the main thread and this
     * returns null; otherwise the method runs now and its result is returned.
     */
    public Object callModuleMethod(String module, String method, Object... args) {
        if (mDestroyed) {
            throw new IllegalStateException("instance destroyed");
        }
        Class<? extends WXModule> moduleClass = WXSDKEngine.getModuleClass(module);
        if (moduleClass == null) {
            throw new IllegalArgumentException("no module registered as " + module);
        }
        Object[] given = args == null ? new Object[0] : args;
        Method target = null;
        for (Method m : moduleClass.getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JSMethod.class)
                    && m.getParameterTypes().length >= given.length) {
                target = m;
                break;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no @JSMethod " + method + " on module " + module
                    + " taking " + given.length + " argument(s)");
        }
        final WXModule moduleObject = moduleFor(module, moduleClass);
        Class<?>[] types = target.getParameterTypes();
        final Object[] converted = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            converted[i] = convert(i < given.length ? given[i] : null, types[i]);
        }
        final Method toCall = target;
        if (target.getAnnotation(JSMethod.class).uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    invoke(toCall, moduleObject, converted);
                }
            });
            return null;
        }
        return invoke(toCall, moduleObject, converted);
    }

    private synchronized WXModule moduleFor(String name, Class<? extends WXModule> moduleClass) {
        WXModule moduleObject = mModules.get(name);
        if (moduleObject == null || moduleObject.getClass() != moduleClass) {
            try {
                moduleObject = moduleClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create module " + name, e);
            }
            moduleObject.mWXSDKInstance = this;
            mModules.put(name, moduleObject);
        }
        return moduleObject;
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            if (value == null) return type == int.class ? Integer.valueOf(0) : null;
            if (value instanceof Number) return ((Number) value).intValue();
            return (int) Double.parseDouble(value.toString().trim());
        }
        if (type == String.class) {
            if (value == null || value instanceof String) return value;
            if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
            if (value instanceof Collection) return new JSONArray((Collection<?>) value).toString();
            return String.valueOf(value);
        }
        if (type == JSCallback.class) {
            if (value == null || value instanceof JSCallback) return value;
            throw new IllegalArgumentException("expected a JSCallback, got " + value.getClass().getName());
        }
        if (value == null && type.isPrimitive()) {
            throw new IllegalArgumentException("no value for a " + type.getName() + " parameter");
        }
        if (value != null && !type.isInstance(value)) {
            throw new IllegalArgumentException("cannot pass " + value.getClass().getName() + " as " + type.getName());
        }
        return value;
    }
}
