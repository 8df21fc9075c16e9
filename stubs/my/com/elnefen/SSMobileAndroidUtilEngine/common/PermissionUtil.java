/* Stand-in for the maker's Android util library (not served): runtime permission check. */
package my.com.elnefen.SSMobileAndroidUtilEngine.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission checks.
 */
public class PermissionUtil {

    private PermissionUtil() {}

    /**
     * Whether a permission is held; value() gives Android's PackageManager constant.
     */
    public enum PermissionState {
        GRANT(PackageManager.PERMISSION_GRANTED),
        NOT_GRANT(PackageManager.PERMISSION_DENIED);

        private final int value;

        PermissionState(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * @param permission e.g. android.Manifest.permission.CAMERA
     */
    public static PermissionState check(Context context, String permission) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionState.GRANT;
        }
        return PermissionState.NOT_GRANT;
    }
}
