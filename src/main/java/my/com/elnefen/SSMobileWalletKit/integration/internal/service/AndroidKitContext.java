package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.content.Context;

import my.com.elnefen.SSMobileAndroidUtilEngine.AndroidUtilAPI;
import my.com.elnefen.SSMobileAndroidUtilEngine.logging.AndroidLoggerFactory;
import my.com.elnefen.SSMobileAndroidUtilEngine.logging.AndroidLoggerType;
import my.com.elnefen.SSMobileUtilEngine.logging.Logger;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;

/**
 * Stores the Application Context and the Logger so they can be accessed
 * from the framework
 *
 */
public class AndroidKitContext {

    private static Logger logger = null;
    private static Context appContext = null;

    /**
     * AndroidKitContext private constructor
     */
    private AndroidKitContext(){}

    /**
     * This will return the Application Context
     *
     * @return  Context - Application Context
     */
    public static Context getAppContext() { return appContext; }

    /**
     * This will return the Logger instance
     *
     * @return Logger
     */
    public static Logger getLogger() { return logger;}

    /**
     * This method will initialise the Context and storing it so it can be accessed from the framework
     *
     * @param config
     */
    public static void init(final SSConfigVO config) {
        // Must run before getAppContext or getLogger is used; both return null until then. Calling
        // it again replaces the stored context and logger.
        AndroidUtilAPI.init(config.getApplicationContext(), config.isEnableLogging(), config.isEnableFileLogging(),
                false, false, false, false, 5, 60000L, 0);
        // The logger is obtained only after the util engine has been initialised with the config's
        // logging flags.
        logger = AndroidLoggerFactory.getLogger("SSMobileWalletKit",
                AndroidLoggerType.CoreLogger);
        appContext = config.getApplicationContext();
    }
}
