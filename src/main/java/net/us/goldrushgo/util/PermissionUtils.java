/*
 * Wraps runtime permission checks for activities. checkSelfPermission gives the listener to the
 * activity through PermissionHandler, calls granted at once when every requested permission is
 * already held, and otherwise asks the system. The system's answer comes back through the
 * activity, whose arrays onRequestPermissionsResult turns into granted or into rejected with the
 * denied names. Below Android M with a listener, granted is called without any check.
 */
package net.us.goldrushgo.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public interface PermissionListener {
        void granted();

        void rejected(int requestCode, List<String> permissions);
    }

    public interface PermissionHandler {

        void handlePermission(PermissionListener permissionListener);

    }

    /***
     * 检查是否有权限
     *
     * @param requestbean
     */
    public static void checkSelfPermission(Activity activity, @NonNull RequestBean requestbean, PermissionListener permissionListener) {
        // The activity must implement PermissionHandler, or an IllegalArgumentException is thrown.
        if (!(activity instanceof PermissionHandler)) {
            throw new IllegalArgumentException("activity implement PermissionHandler");
        }
        PermissionHandler permissionHandler = (PermissionHandler) activity;
        if (permissionListener != null && !isGreaterThanM()) {
            permissionListener.granted();
        } else {
            // Registering the listener first lets the activity route the later result to it.
            permissionHandler.handlePermission(permissionListener);
            // Counts held permissions; with three requested and two held, allow ends at 2, so
            // granted waits for the request result.
            int allow = 0;
            if (requestbean.permissions != null && requestbean.permissions.length > 0) {
                for (int i = 0; i < requestbean.permissions.length; i++) {
                    if (ContextCompat.checkSelfPermission(activity, requestbean.permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, requestbean.permissions, requestbean.requestCode);
                    } else {
                        allow++;
                    }
                }
            }
            if (allow == requestbean.permissions.length) {
                permissionListener.granted();
            }
        }
    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PermissionListener permissionListener) {
        int allowed = 0;
        if (permissionListener != null) {
            List<String> result = new ArrayList<>();
            // An empty result array calls neither callback.
            if (grantResults != null && grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allowed++;
                    } else {
                        // Collects the names of denied permissions, in request order, for
                        // rejected.
                        result.add(permissions[i]);
                    }
                }
                if (allowed == grantResults.length) {
                    permissionListener.granted();
                } else {
                    permissionListener.rejected(requestCode, result);
                }
            }
        }
    }


    public static class RequestBean {
        int requestCode;
        String[] permissions;

        public RequestBean(int code, String[] data) {
            requestCode = code;
            permissions = data;
        }

        public static RequestBean build(int code, String... data) {
            // A request needs at least one permission; null or none throws
            // IllegalArgumentException.
            if (data == null || data.length == 0) {
                throw new IllegalArgumentException("request data error");
            }
            return new RequestBean(code, data);
        }
    }


    public static RequestBean buildPermissionRequest(int requestCode, String... data) {
        return RequestBean.build(requestCode, data);
    }


    public static boolean isGreaterThanM() {
        // True on API 23 and above, where permissions are granted at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } else {
            return false;
        }
    }
}
