/* Stand-in for the maker's util library (not served): the logger interface the kit writes to. */
package my.com.elnefen.SSMobileUtilEngine.logging;

/**
 * A tagged logger; callers check is...Enabled before building a message.
 */
public interface Logger {

    boolean isDebugEnabled();

    void debug(String message);

    boolean isErrorEnabled();

    void error(String message);
}
