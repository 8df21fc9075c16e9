/*
 * Response holder adding a card ID, an HTML string and a secure3dRefNo to SSResponseVO. acsHTML
 * holds markup rather than a URL, unlike the acsUrl/acsQuery pair in SSBindCardVO.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

public class SSPaymentVO extends SSResponseVO
{
	private String cardId;
	private String acsHTML;
	private String secure3dRefNo;
	
	public String getAcsHTML() 
	{
		return acsHTML;
	}
	
	public String getCardId() 
	{
		return cardId;
	}
	public String getSecure3dRefNo()
	{
		return secure3dRefNo;
	}
	
	public void setAcsHTML(String acsHTML)
	{
		this.acsHTML = acsHTML;
	}
	
	public void setCardId(String cardId)
	{
		this.cardId = cardId;
	}

	public void setSecure3dRefNo(String secure3dRefNo) 
	{
		this.secure3dRefNo = secure3dRefNo;
	}
	
	
	
}
