package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * An error: the server's code and message in a response, or the code and encrypted UI log in an
 * error log request.
 */
public class ErrorDAO {
	private String code;
	private String message;
	private String encryptedLog;
	public void setCode(String code) {
		this.code = code;
	}
	public String getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
	public void setEncryptedLog(String encryptedLog) {
		this.encryptedLog = encryptedLog;
	}
}
