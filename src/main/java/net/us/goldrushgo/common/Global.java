/*
 * Keeps one application Context in a static field and looks up this package's PackageManager,
 * ApplicationInfo, PackageInfo and manifest metadata through it. init must run before any other
 * method, or getContext returns null and the lookups cannot work. Package lookups print a
 * NameNotFoundException and return null.
 */
package net.us.goldrushgo.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Global
{
    private static Context context;

    public static void init(Context ctx)
    {
        context = ctx;
    }

    public static Context getContext()
    {
        return context;
    }

    public static PackageManager getPackageManager()
    {
        Context context = getContext();
        return context.getPackageManager();
    }

    public static ApplicationInfo getApplicationInfo(int flags)
    {
        PackageManager packageManager = getPackageManager();
        Context context = getContext();
        ApplicationInfo applicationInfo = null;
        try
        {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), flags);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return applicationInfo;
    }

    public static PackageInfo getPackageInfo(int flags)
    {
        PackageManager packageManager = getPackageManager();
        Context context = getContext();
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * defVal is returned only when the application has no metadata bundle; if the bundle exists
     * but lacks the key, Bundle.get yields null.
     */
    public static Object getAppMetadata(String key, Object defVal)
    {
        getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo(PackageManager.GET_META_DATA);
        Object val = defVal;
        if (applicationInfo.metaData != null)
        {
            val = applicationInfo.metaData.get(key);
        }
        return val;
    }

    /**
     * The stored value is turned into text and parsed, so only a case-insensitive "true" gives
     * true. A key missing from an existing bundle becomes "null" and thus false, whatever defVal
     * is.
     */
    public static boolean getAppMetadataBool(String key, boolean defVal)
    {
        return Boolean.valueOf(String.valueOf(getAppMetadata(key, Boolean.valueOf(defVal))));
    }
}
