/*
 * Adds only cardId, with a setter and a getter, to what BaseDAO holds.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * Remove card request and response.
 */
public class RemoveCardDAO extends BaseDAO {
	private String cardId;
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public String getCardId() {
		return cardId;
	}
}
