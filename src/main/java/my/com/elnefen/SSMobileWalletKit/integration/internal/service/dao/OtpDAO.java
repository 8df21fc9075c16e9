package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * OTP, resend OTP and charge status request; the OTP response carries the bound card.
 */
public class OtpDAO extends BaseDAO {
	private String otp;
	private String pac;
	private String secure3dRefNo;
	private String cardId;
	private CardDAO card;
	public void setOtp(String otp) {
		this.otp = otp;
	}
	public void setPac(String pac) {
		this.pac = pac;
	}
	public String getPac() {
		return pac;
	}
	public void setSecure3dRefNo(String secure3dRefNo) {
		this.secure3dRefNo = secure3dRefNo;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public CardDAO getCard() {
		return card;
	}
}
