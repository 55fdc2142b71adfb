/*
 * Loads a class by full name, mapping the debug package name back to the release one in debug
 * builds.
 */
package net.us.goldrushgo.util;

import android.content.Context;

import com.rentenix.Str;

import net.us.goldrushgo.common.AppConfig;

public class ReflectUtils {

    public static Class<?> forName(Context context, String classNameFull) throws ClassNotFoundException {
        if (context == null || Str.isEmpty(classNameFull)) {
            return null;
        }
        // Example: with package a.b.debug, a.b.debug.ui.Main becomes a.b.ui.Main; a null context
        // or empty name gives null.
        String pkg = context.getPackageName();
        // debug 包名去掉 ".debug" 后缀再加载类
        return Class.forName(classNameFull.replace(pkg, AppConfig.isDebug() ? pkg.replace(".debug", "") : pkg));
    }
}
