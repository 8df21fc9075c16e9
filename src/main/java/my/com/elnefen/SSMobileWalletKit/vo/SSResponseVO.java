package my.com.elnefen.SSMobileWalletKit.vo;

import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;

/**
 * Common part of every response VO: the payload type it answers and the member it belongs to.
 */
public class SSResponseVO
{
	private SSMobileWalletKitPayloadType payloadType;
	private String memberId;

	public SSMobileWalletKitPayloadType getPayloadType()
	{
		return payloadType;
	}

	public String getMemberId()
	{
		return memberId;
	}

	public void setPayloadType(SSMobileWalletKitPayloadType payloadType)
	{
		this.payloadType = payloadType;
	}

	public void setMemberId(String memberId)
	{
		this.memberId = memberId;
	}
}
