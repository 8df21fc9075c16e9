/*
 * Checked exception that holds either a message and a cause or neither, so any method throwing it
 * must declare it.
 */
package my.com.elnefen.SSMobileWalletKit.util;

    public class InvalidInitException extends Exception {
        public InvalidInitException(String message, Exception cause) {
            super(message, cause);
        }

        public InvalidInitException() {
            super();
        }
    }
