/*
 * Mutable response holder that adds a card object, pac, expiry date, secure3dRefNo and an
 * acsUrl/acsQuery pair to the members inherited from SSResponseVO. Each setter stores its argument
 * without checks and each getter returns it unchanged, so any field never set reads null.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

public class SSBindCardVO extends SSResponseVO
{
	private SSCardVO card;
	private String   pac;
	private String   secure3dRefNo;
	private String   acsUrl;
	private String   acsQuery;//parameter to acs url 
	/**
	 * Kept as a String, so its format is whatever the setter receives, and nothing here parses or
	 * checks it.
	 */
	private String expiryDate;
	
	public String getAcsQuery() 
	{
		return acsQuery;
	}
	
	public String getAcsUrl() 
	{
		return acsUrl;
	}
	
	public SSCardVO getCard() 
	{
		return card;
	}
	
	public String getExpiryDate() {
		return expiryDate;
	}
	
	public String getPac() 
	{
		return pac;
	}
	
	
	public String getSecure3dRefNo() 
	{
		return secure3dRefNo;
	}
	
	
	public void setAcsQuery(String acsQuery) 
	{
		this.acsQuery = acsQuery;
	}
	
	public void setAcsUrl(String acsUrl) 
	{
		this.acsUrl = acsUrl;
	}
	
	public void setCard(SSCardVO card) 
	{
		this.card = card;
	}
	
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public void setPac(String pac) 
	{
		this.pac = pac;
	}
	
	
	public void setSecure3dRefNo(String secure3dRefNo) 
	{
		this.secure3dRefNo = secure3dRefNo;
	}

	
	
}
