package net.g.about;

import android.app.Activity;

import androidx.lifecycle.component.IActivityLifecycle;

import com.xmiles.step_xmiles.StringDecoder;

import java.io.Serializable;
import java.util.HashMap;

public class U implements Serializable {

    private static HashMap<String, String> classNameMap = new HashMap<>();

    static {
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));

        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
        classNameMap.put(StringDecoder.decode(""),
                StringDecoder.decode(""));
    }

    public static String getClassName(String proxyClassName) {
        return classNameMap.get(proxyClassName);
    }

    public static IActivityLifecycle getProxy(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            return (IActivityLifecycle) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean isOA(Activity activity) {
        return classNameMap.containsValue(activity.getClass().getName());
    }
}
