/*
 * Response holder adding approval code, transaction ID and card ID strings to the inherited
 * SSResponseVO members. Setters store values without checks, so unset fields read null.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

public class SSChargeAppStatusVO extends SSResponseVO
{
	
	private String approvalCode;
	private String transactionId;
	private String cardId;
	
	public String getApprovalCode()
	{
		return approvalCode;
	}
	public String getCardId() 
	{
		return cardId;
	}
	public String getTransactionId() {
		return transactionId;
	}

	public void setApprovalCode(String approvalCode)
	{
		this.approvalCode = approvalCode;
	}
	
	
	public void setCardId(String cardId) 
	{
		this.cardId = cardId;
	}
	
	
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}
}
