/* Stand-in for the maker's Android util library (not served): its set-up call. */
package my.com.elnefen.SSMobileAndroidUtilEngine;

import android.content.Context;

/**
 * Keeps the application context and the logging flag for the other classes of this library.
 */
public class AndroidUtilAPI {

    private static Context appContext;
    private static boolean loggingEnabled;

    private AndroidUtilAPI() {}

    /**
     * Stores the context and the logging flag; calling it again replaces both. File logging and
     * the remaining switches and numbers are accepted and unused: this stand-in has no file log.
     *
     * @param context       the application context
     * @param enableLogging turns android.util.Log output of the library's loggers on or off
     */
    public static void init(Context context, boolean enableLogging, boolean enableFileLogging,
                            boolean option3, boolean option4, boolean option5, boolean option6,
                            int number7, long number8, int number9) {
        appContext = context;
        loggingEnabled = enableLogging;
    }

    /**
     * @return the context given to init, or null before init
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
