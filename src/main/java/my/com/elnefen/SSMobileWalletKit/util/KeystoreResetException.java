/*
 * Checked exception with a message and wrapped cause, or neither, which callers must handle.
 */
package my.com.elnefen.SSMobileWalletKit.util;

	public class KeystoreResetException extends Exception
	{
		public KeystoreResetException(String message, Exception cause)
		{
			super(message, cause);
		}
		
		public KeystoreResetException()
		{
			super();
		}
	}
