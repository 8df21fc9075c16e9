package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

import java.util.List;

/**
 * Sync request with the stored cards and the last sync time; the response carries the
 * member's cards and the new sync time.
 */
public class SyncDataDAO extends BaseDAO {
	private List<CardDAO> cardList;
	private String lastSyncDateTime;
	public void setCardList(List<CardDAO> cardList) {
		this.cardList = cardList;
	}
	public List<CardDAO> getCardList() {
		return cardList;
	}
	public void setLastSyncDateTime(String lastSyncDateTime) {
		this.lastSyncDateTime = lastSyncDateTime;
	}
	public String getLastSyncDateTime() {
		return lastSyncDateTime;
	}
}
