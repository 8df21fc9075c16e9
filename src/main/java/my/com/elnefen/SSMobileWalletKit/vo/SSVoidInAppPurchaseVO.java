/*
 * Response holder adding mid, tid, transaction ID and access token to SSResponseVO. It shares
 * those identifiers with SSInAppPurchaseVO but has no amount, card or redemption fields. Setters
 * store values without checks, and unset fields read null.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

public class SSVoidInAppPurchaseVO extends SSResponseVO
{
	private String mid;
	private String tid;
	private String transactionId;
	private String accessToken;

	
	public String getAccessToken() {
		return accessToken;
	}
	public String getMid() {
		return mid;
	}
	public String getTid() {
		return tid;
	}
	public String getTransactionId() 
	{
		return transactionId;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	
	public void setMid(String mid) 
	{
		this.mid = mid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}
	
	
	
}
