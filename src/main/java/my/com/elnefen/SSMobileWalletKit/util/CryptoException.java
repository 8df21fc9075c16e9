/*
 * Checked exception with an optional message and cause, so callers must catch or declare it.
 */
package my.com.elnefen.SSMobileWalletKit.util;

public class CryptoException extends Exception
{
	public CryptoException(String message, Exception cause)
	{
		super(message, cause);
	}
	
	public CryptoException()
	{
		super();
	}
}
