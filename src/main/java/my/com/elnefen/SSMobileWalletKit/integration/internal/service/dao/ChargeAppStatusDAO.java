/*
 * Getters only; none of its three fields can be written through this class.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * Charge status response of a 3-D Secure purchase.
 */
public class ChargeAppStatusDAO extends BaseDAO {
	private String cardId;
	private String transactionId;
	private String approvalCode;
	public String getCardId() {
		return cardId;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public String getApprovalCode() {
		return approvalCode;
	}
}
