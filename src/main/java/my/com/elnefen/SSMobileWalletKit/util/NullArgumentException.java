/*
 * Checked exception, unlike NullPointerException, so a null check must throw it explicitly and
 * callers must declare it.
 */
package my.com.elnefen.SSMobileWalletKit.util;

	public class NullArgumentException extends Exception
	{
		public NullArgumentException(String message, Exception cause)
		{
			super(message, cause);
		}
		
		public NullArgumentException()
		{
			super();
		}
	}
