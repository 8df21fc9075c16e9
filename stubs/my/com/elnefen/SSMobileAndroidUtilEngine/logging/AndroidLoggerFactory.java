/* Stand-in for the maker's Android util library (not served): loggers over android.util.Log. */
package my.com.elnefen.SSMobileAndroidUtilEngine.logging;

import android.util.Log;

import my.com.elnefen.SSMobileAndroidUtilEngine.AndroidUtilAPI;
import my.com.elnefen.SSMobileUtilEngine.logging.Logger;

/**
 * Hands out loggers that write to android.util.Log under a tag.
 */
public class AndroidLoggerFactory {

    private AndroidLoggerFactory() {}

    /**
     * The logger follows AndroidUtilAPI's logging flag at each call: with logging off, both
     * is...Enabled give false and nothing is written.
     */
    public static Logger getLogger(final String tag, AndroidLoggerType type) {
        return new Logger() {
            @Override
            public boolean isDebugEnabled() {
                return AndroidUtilAPI.isLoggingEnabled();
            }

            @Override
            public void debug(String message) {
                if (isDebugEnabled()) {
                    Log.d(tag, message);
                }
            }

            @Override
            public boolean isErrorEnabled() {
                return AndroidUtilAPI.isLoggingEnabled();
            }

            @Override
            public void error(String message) {
                if (isErrorEnabled()) {
                    Log.e(tag, message);
                }
            }
        };
    }
}
