/*
 * Switches the app's resource locale at runtime and stores or reads the chosen language code
 * through MyApp's stored values under the "language" key.
 */
package net.us.goldrushgo.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.rentenix.Str;

import java.util.Locale;

public class LanguageUtils {

    /**
     * Does nothing for a null context or an empty code. Only "zh" gets a country, CN; a code such
     * as "en" gives a language-only locale. The application context's Resources are updated in
     * place, so views inflated afterwards use the new strings.
     */
    public static void language(Context ctx,String code){
        if(ctx == null || Str.isEmpty(code)){
            return;
        }

        ctx = ctx.getApplicationContext();
        String country = "";
        if("zh".equals(code)){
            country = "CN";
        }

        Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Locale locale = new Locale(code,country);
        config.locale = locale;

        MyApp.log("===========================curr language:"+locale.getLanguage());

        resources.updateConfiguration(config,dm);
        resources.flushLayoutCache();
    }

    public static void setLanguage(String code)
    {
        MyApp.setStoredValue("language", code);
    }

    public static String getLanguage(String defValue)
    {
        return MyApp.getStoredValue("language", defValue);
    }
}
