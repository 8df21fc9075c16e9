/*
 * Four-string envelope. message is meant for the Base64 IV-plus-cipher text from AppKeyStore, with
 * randomId and signature set next to it.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * The encrypted envelope sent to and received from the wallet server.
 */
public class PayloadDAO {
	private String randomId;
	private String signature;
	private String udid;
	private String message;
	public void setRandomId(String randomId) {
		this.randomId = randomId;
	}
	public String getRandomId() {
		return randomId;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getSignature() {
		return signature;
	}
	/**
	 * udid can be set but has no getter, so it is only written out and never read back through
	 * this class.
	 */
	public void setUdid(String udid) {
		this.udid = udid;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
}
