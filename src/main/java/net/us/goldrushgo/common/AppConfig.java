/*
 * Holds the app's server base URLs and two flags, all set once in a static initializer when the
 * class is first loaded. The initializer reads the package name and the "is_dynamic_channel"
 * manifest metadata through Global, so Global.init must have stored a Context before any member
 * here is touched. A package name ending in "debug" selects the development page, API and stat
 * hosts; any other name selects the release hosts.
 */
package net.us.goldrushgo.common;

public class AppConfig
{
    private static boolean debug = false ;
    private final static String dateFormat = "dd-MM-yyy" ;
    private static String page ;
    private static String api ;
    private static String stat ;
    private static boolean isDynamicChannel = false;
    
    private static final String TAG = AppConfig.class.getSimpleName();
    
    static{

        String package_name = Global.getContext().getPackageName();
        
        isDynamicChannel = Global.getAppMetadataBool("is_dynamic_channel", false);
        
        debug = package_name.endsWith("debug");  
        
        if (debug)
        {
            page = "http://dev.pages.apphost.example:7000" ;
            api  = "http://dev.api.apphost.example:7000" ;
            stat = "http://dev.rp.apphost.example:7000";
        }
        else
        {
             page = "https://pages.apphost.example" ;
             api  = "https://api.apphost.example" ;
             stat = "https://rp.apphost.example";
        }
    }
    public static boolean isDebug()
    {
        return debug ;
    }
    
    /**
     * Empty body: calling this static method only forces class loading, which runs the static
     * initializer above.
     */
    public static void init()
    {
    }

    public static boolean isDynamicChannel()
    {
        return isDynamicChannel ;
    }
    
    public static String getApi()
    {
        return api ;
    }
    
    public static String getPage()
    {
        return page ;
    }
    
    public static String getStat()
    {
        return stat ;
    }

    public static String getDateFormatStr(){return dateFormat;}
}
