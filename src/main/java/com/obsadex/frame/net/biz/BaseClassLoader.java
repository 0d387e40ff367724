/*
 * Finds config and model classes by naming convention. A class name with Persenter removed picks
 * the app's ApiConfig$<name>Params class, whose fields hold the request path or, for Public, the
 * shared parameters. The same name picks the <package>.mvp.model.<name>Model class used to parse
 * replies. The package comes from the Context, not from the class's own package.
 */
package com.obsadex.frame.net.biz;

import android.content.Context;

import com.obsadex.frame.ObsaDex;
import com.obsadex.frame.utils.SysoutUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 动态class
 */
public class BaseClassLoader {
    public static String getBaseName(Class clazz) {
        // For example, LoginPersenter becomes Login, and a name without Persenter is returned
        // unchanged.
        return clazz.getSimpleName().replace("Persenter", "");
    }

    public static Class getClass(String name, Context context) throws ClassNotFoundException {
        SysoutUtils.out("ssssssssss" + context);
        // The '$' selects a nested class, so Demo resolves to
        // <package>.config.ApiConfig$DemoParams.
        return Class.forName(context.getPackageName() + ".config.ApiConfig" + '$' + name + "Params");
    }

    public static String getAttr(String key, Class clazz, Context context) throws IllegalAccessException, InstantiationException, NoSuchFieldException, ClassNotFoundException {
        Class<?> typeObj = getClass(getBaseName(clazz), context);
        // The Params class needs an accessible no-argument constructor, and the named field must
        // be accessible and hold a String for the cast to succeed.
        Object classObject = typeObj.newInstance();
        Field field = classObject.getClass().getDeclaredField(key);
        return (String) field.get(classObject);
    }

    public static HashMap<String, String> getPublicParams(Class clazz, Context context) throws IllegalAccessException, InstantiationException, NoSuchFieldException, ClassNotFoundException {
        Class<?> typeObj = getClass("Public", context);
        HashMap<String, String> params = new HashMap<>();
        Object classObject = typeObj.newInstance();
        Field[] fields = classObject.getClass().getDeclaredFields();
        System.out.println("run for public");
        for (Field field : fields) {
            // Skips serialVersionUID and any field whose name contains '$'; each kept value is
            // stored through toString, so a null field value throws.
            if (!"serialVersionUID".equals(field.getName()) && !field.getName().contains("$")) {
                params.put(field.getName(), field.get(classObject).toString());
                System.out.println("公共参数键---" + field.get(classObject) + "---公共参数值--" + field.getName());
            }
        }
        return params;
    }

    public static Class getFieldModelParams(Class clazz) {
        String packageName = ObsaDex.getInstance().context.getPackageName();
        String modelName = BaseClassLoader.getBaseName(clazz);
        try {
            return Class.forName(packageName + ".mvp.model." + modelName + "Model");
        } catch (ClassNotFoundException e) {
            System.out.println("javabean命名异常，JavaBean的命名规则必须后边是 XXXXModel ，eg------DemoModel");
            e.printStackTrace();
            // Returns null when the model class is absent, and callers must handle that.
            return null;
        }
    }

}
