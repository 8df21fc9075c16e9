/* Stand-in for the maker's util library (not served): the SDK's checked error. */
package my.com.elnefen.SSMobileUtilEngine.exception;

/**
 * Checked error carrying a type, a code, a title, a message and an inner message. The message can
 * be replaced after construction; getMessage returns the latest one. The domain is accepted but not
 * kept, since nothing reads it back.
 */
public class SSError extends Exception {

    private final SSErrorType type;
    private final String code;
    private final String innerMessage;
    private String title;
    private String message;

    /**
     * @param domain       error domain, e.g. "SSMobileWalletKitErrorDomain"
     * @param type         application or business error
     * @param code         error code, e.g. "9994"
     * @param title        title for an alert, may be null
     * @param message      message for an alert, may be null
     * @param cause        underlying exception, may be null
     * @param innerMessage extra detail such as a field name, may be null
     */
    public SSError(String domain, SSErrorType type, String code, String title, String message,
                   Throwable cause, String innerMessage) {
        super(message, cause);
        this.type = type;
        this.code = code;
        this.title = title;
        this.message = message;
        this.innerMessage = innerMessage;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the message last given to setMessage, or the constructor's message
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public SSErrorType getType() {
        return type;
    }

    public String getInnerMessage() {
        return innerMessage;
    }
}
