/* Stand-in for the maker's util library (not served): the kind of an SSError. */
package my.com.elnefen.SSMobileUtilEngine.exception;

/**
 * Application errors come from the kit itself; business errors carry a code the server sent.
 */
public enum SSErrorType {
    SSErrorTypeApplication,
    SSErrorTypeBusiness
}
