package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * Bind card and activate card request; the response carries a pac for the OTP screen or the
 * 3-D Secure fields for the ACS screen.
 */
public class BindCardDAO extends BaseDAO {
	private String pan;
	private String expiryDate;
	private String cvv;
	private String cardId;
	private String pac;
	private String acsUrl;
	private String secure3dRefNo;
	private String termUrl;
	private String paReq;
	private String md;
	private String progressPage;
	public void setPan(String pan) {
		this.pan = pan;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public void setCvv(String cvv) {
		this.cvv = cvv;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public String getPac() {
		return pac;
	}
	public String getAcsUrl() {
		return acsUrl;
	}
	public String getSecure3dRefNo() {
		return secure3dRefNo;
	}
	public String getTermUrl() {
		return termUrl;
	}
	public String getPaReq() {
		return paReq;
	}
	public String getMd() {
		return md;
	}
	public String getProgressPage() {
		return progressPage;
	}
}
