/*
 * Every field can be set, but transactionId is the only one with a getter, so it is the only value
 * that can be read back, for example from a response.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * Void in-app purchase request and response.
 */
public class VoidInAppPurchaseDAO extends BaseDAO {
	/**
	 * Latitude and longitude are plain strings, as in BarcodeDAO, with no parsing or range check.
	 */
	private String latitude;
	private String longitude;
	private String mid;
	private String tid;
	private String transactionId;
	private String accessToken;
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
