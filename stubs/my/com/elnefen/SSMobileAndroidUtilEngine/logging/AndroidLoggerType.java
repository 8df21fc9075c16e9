/* Stand-in for the maker's Android util library (not served): kinds of logger. */
package my.com.elnefen.SSMobileAndroidUtilEngine.logging;

/**
 * The logger kinds AndroidLoggerFactory hands out.
 */
public enum AndroidLoggerType {
    CoreLogger
}
