/*
 * Stand-in for the Weex SDK's com.taobao.weex.annotation.JSMethod: marks a WXModule method that
 * pages may call. WXSDKInstance.callModuleMethod looks it up at run time; with uiThread true the
 * call is moved to the main thread when it comes from another thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {

    boolean uiThread() default true;
}
