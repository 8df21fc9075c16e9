/*
 * Response holder for an in-app purchase result that adds these to SSResponseVO: the charge amount
 * and type, mid and tid, transaction, wallet and card IDs, an access token, redemption figures, an
 * acsUrl/acsQuery pair with secure3dRefNo, and instalment fields grouped under EPP. Every accessor
 * reads or writes one field directly, with no checks or derived values. A fresh object therefore
 * reads null, 0 or false until its setters run.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

public class SSInAppPurchaseVO extends SSResponseVO
{
	/**
	 * An int defaulting to 0. Its unit is not fixed here, and it is not linked to the String
	 * redemption fields below, which must be parsed before any arithmetic with it.
	 */
	private int    amount; 
	/**
	 * Plain int code with no range check, which reads 0 until set.
	 */
	private int    chargeType;
	private String mid;
	private String tid;
	private String approvalCode;
	private String transactionId;
	private String accessToken;
	private String walletId;
	private String cardId;
	/**
	 * The three redemption values are Strings, so an empty or non-numeric value is stored as given
	 * and fails only when a caller parses it.
	 */
	private String redemptionAmount;
	private String redemptionPoints;
	private String redemptionPaidAmount;
	private String acsUrl;
	private String acsQuery;//parameter to acs url 
	private String secure3dRefNo;
	
	//EPP
	private boolean epp;
	/**
	 * An int defaulting to 0 that is never checked against epp, so it can be nonzero while isEpp()
	 * returns false.
	 */
	private int eppTenure;
	/**
	 * Like the redemption fields, both instalment amounts are Strings kept exactly as the setter
	 * receives them.
	 */
	private String monthlyTrxAmount;
	private String downPaymentAmount;
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public String getAcsQuery() {
		return acsQuery;
	}

	public String getAcsUrl() {
		return acsUrl;
	}
	
	public int getAmount()
	{
		return amount;
	}
	
	public String getApprovalCode()
	{
		return approvalCode;
	}
	public String getCardId() 
	{
		return cardId;
	}
	public int getChargeType()
	{
		return chargeType;
	}
	
	public String getDownPaymentAmount() {
		return downPaymentAmount;
	}
	
	public int getEppTenure() {
		return eppTenure;
	}

	public String getMid() {
		return mid;
	}
	
	public String getMonthlyTrxAmount() {
		return monthlyTrxAmount;
	}
	public String getRedemptionAmount() {
		return redemptionAmount;
	}
	public String getRedemptionPaidAmount() {
		return redemptionPaidAmount;
	}

	public String getRedemptionPoints() {
		return redemptionPoints;
	}

	public String getSecure3dRefNo() 
	{
		return secure3dRefNo;
	}
	
	public String getTid() {
		return tid;
	}
	
	public String getTransactionId() 
	{
		return transactionId;
	}
	
	public String getWalletId() {
		return walletId;
	}


	public boolean isEpp() {
		return epp;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public void setAcsQuery(String acsQuery) {
		this.acsQuery = acsQuery;
	}
	
	public void setAcsUrl(String acsUrl) {
		this.acsUrl = acsUrl;
	}
	
	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setApprovalCode(String approvalCode)
	{
		this.approvalCode = approvalCode;
	}
	
	public void setCardId(String cardId) 
	{
		this.cardId = cardId;
	}
	
	public void setChargeType(int chargeType) {
		this.chargeType = chargeType;
	}
	
	public void setDownPaymentAmount(String downPaymentAmount) {
		this.downPaymentAmount = downPaymentAmount;
	}
	
	public void setEpp(boolean epp) {
		this.epp = epp;
	}
	
	public void setEppTenure(int eppTenure) {
		this.eppTenure = eppTenure;
	}
	
	public void setMid(String mid) 
	{
		this.mid = mid;
	}
	
	public void setMonthlyTrxAmount(String monthlyTrxAmount) {
		this.monthlyTrxAmount = monthlyTrxAmount;
	}

	public void setRedemptionAmount(String redemptionAmount) {
		this.redemptionAmount = redemptionAmount;
	}

	public void setRedemptionPaidAmount(String redemptionPaidAmount) {
		this.redemptionPaidAmount = redemptionPaidAmount;
	}

	public void setRedemptionPoints(String redemptionPoints) {
		this.redemptionPoints = redemptionPoints;
	}

	public void setSecure3dRefNo(String secure3dRefNo) 
	{
		this.secure3dRefNo = secure3dRefNo;
	}
	
	public void setTid(String tid) {
		this.tid = tid;
	}
	
	
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	public void setWalletId(String walletId) {
		this.walletId = walletId;
	}
	
	
}
