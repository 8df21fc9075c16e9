/*
 * Response holder adding one SSCardVO to SSResponseVO; the card reads null until set.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

public class SSCardInfoVO extends SSResponseVO
{
	private SSCardVO card;

	public SSCardVO getCard() 
	{
		return card;
	}

	public void setCard(SSCardVO card) 
	{
		this.card = card;
	}
	
}
