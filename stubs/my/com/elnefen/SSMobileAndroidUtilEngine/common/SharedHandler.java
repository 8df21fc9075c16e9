/* Stand-in for the maker's Android util library (not served): background and main-thread runs. */
package my.com.elnefen.SSMobileAndroidUtilEngine.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work off or on the main thread.
 */
public class SharedHandler {

    private SharedHandler() {}

    /**
     * Starts the runnable on a new thread.
     */
    public static void runBgThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Posts the runnable to the main looper; it runs later even when called on the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
