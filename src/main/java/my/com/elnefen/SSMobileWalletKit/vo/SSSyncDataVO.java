/*
 * Response holder that pairs a last-sync timestamp string with a list of SSCardVO.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

import java.util.List;

public class SSSyncDataVO extends SSResponseVO
{
	private String lastSyncDateTime;
	private List<SSCardVO> cardList;
	
	/**
	 * Returns the stored list itself, so changes a caller makes alter this object; it is null
	 * until set.
	 */
	public List<SSCardVO> getCardList() 
	{
		return cardList;
	}
	
	
	public String getLastSyncDateTime() 
	{
		return lastSyncDateTime;
	}
	
	public void setCardList(List<SSCardVO> cardList) 
	{
		this.cardList = cardList;
	}
	
	public void setLastSyncDateTime(String lastSyncDateTime) 
	{
		this.lastSyncDateTime = lastSyncDateTime;
	}
	

}
