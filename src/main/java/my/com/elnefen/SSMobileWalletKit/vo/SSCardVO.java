/*
 * Carries one card's details between the kit and its host as strings, each with a plain getter and
 * setter that store and return the value unchanged, with no checks on null or format.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

/**
 * A card as the host sees it. Every field starts null.
 */
public class SSCardVO
{
	private String cardId;
	private String issuerName;
	/**
	 * In the tests this reads like 411111******1111: the first six and last four digits kept, the
	 * rest starred.
	 */
	private String maskedPAN;
	private String expiryDate;
	private String status;
	private String vToken;
	private String cobrandCCInfo;
	/**
	 * A String rather than a boolean, so an absent value stays null and callers compare text.
	 */
	private String isInvVhcMember;

	public String getCardId()
	{
		return cardId;
	}

	public String getIssuerName()
	{
		return issuerName;
	}

	public String getMaskedPAN()
	{
		return maskedPAN;
	}

	public String getExpiryDate()
	{
		return expiryDate;
	}

	public String getStatus()
	{
		return status;
	}

	public String getvToken()
	{
		return vToken;
	}

	public String getCobrandCCInfo()
	{
		return cobrandCCInfo;
	}

	public String getIsInvVhcMember()
	{
		return isInvVhcMember;
	}

	public void setCardId(String cardId)
	{
		this.cardId = cardId;
	}

	public void setIssuerName(String issuerName)
	{
		this.issuerName = issuerName;
	}

	public void setMaskedPAN(String maskedPAN)
	{
		this.maskedPAN = maskedPAN;
	}

	public void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setvToken(String vToken)
	{
		this.vToken = vToken;
	}

	public void setCobrandCCInfo(String cobrandCCInfo)
	{
		this.cobrandCCInfo = cobrandCCInfo;
	}

	public void setIsInvVhcMember(String isInvVhcMember)
	{
		this.isInvVhcMember = isInvVhcMember;
	}
}
