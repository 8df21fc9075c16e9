/*
 * Extends BaseDAO with the fields of one in-app payment: wallet and card ids, access token,
 * amount, location, EPP tenure and flag, payment method, instrument and charge types, tid and mid.
 * Most of these are marked GsonExclusionSerializer. Result fields are marked
 * GsonExclusionDeserializer, such as the approval code, the redemption and down-payment amounts,
 * and acsUrl, md, paReq, termUrl and the related references. The two nested enums translate
 * between typed payment method or instrument values and the plain int codes held in
 * paymentMethodType and paymentInstrumentType. No setter checks its input; each field is stored
 * and returned as given.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

import my.com.elnefen.SSMobileUtilEngine.parser.annotations.GsonExclusionDeserializer;
import my.com.elnefen.SSMobileUtilEngine.parser.annotations.GsonExclusionSerializer;

/**
 * <b>Description of InAppPurchaseDAO</b><br>
 * It contain data fields of in-app.<br>
 */
public class InAppPurchaseDAO extends BaseDAO {
	
	private String cardId;
	/**
	 * Method codes run 1 to 5 in declaration order, so each code equals the constant's ordinal
	 * plus one.
	 */
	public enum SSMobileWalletKitPaymentMethodType {
		SSMobileWalletKitPaymentMethodTypeBarcode,
		SSMobileWalletKitPaymentMethodTypeNFC,
		SSMobileWalletKitPaymentMethodTypeBluetooth,
		SSMobileWalletKitPaymentMethodTypeInApp,
		SSMobileWalletKitPaymentMethodTypeWeb; 
		
		/**
		 * As with any Java switch on an enum, a null argument throws NullPointerException here.
		 * The trailing return 1 is reached only by a constant without a case. All five constants
		 * have one, so a constant added later without a case would map to Barcode's code.
		 */
		public static int toInteger(SSMobileWalletKitPaymentMethodType paymentMethodType) {
			switch(paymentMethodType) {
				case SSMobileWalletKitPaymentMethodTypeBarcode: {
					return 1;
				}
				case SSMobileWalletKitPaymentMethodTypeNFC: {
					return 2;
				}
				case SSMobileWalletKitPaymentMethodTypeBluetooth: {
					return 3;
				}
				case SSMobileWalletKitPaymentMethodTypeInApp: {
					return 4;
				}
				case SSMobileWalletKitPaymentMethodTypeWeb: {
					return 5;
				}
			}
			
			return 1;
		}
		
		/**
		 * For example, 4 gives InApp; any value outside 1 to 5, including 0, returns null, so a
		 * caller has to handle a null result.
		 */
		public static SSMobileWalletKitPaymentMethodType fromInteger(int paymentMethodType) {
			switch(paymentMethodType) {
				case 1: {
					return SSMobileWalletKitPaymentMethodTypeBarcode;
				}
				case 2: {
					return SSMobileWalletKitPaymentMethodTypeNFC;
				}
				case 3: {
					return SSMobileWalletKitPaymentMethodTypeBluetooth;
				}
				case 4: {
					return SSMobileWalletKitPaymentMethodTypeInApp;
				}
				case 5: {
					return SSMobileWalletKitPaymentMethodTypeWeb;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Instrument codes are 1 for CreditCard, 2 for CASA and 3 for Ticket.
	 */
	public enum SSMobileWalletKitPaymentInstrumentType {
		SSMobileWalletKitPaymentInstrumentTypeCreditCard,
		SSMobileWalletKitPaymentInstrumentTypeCASA,
		SSMobileWalletKitPaymentInstrumentTypeTicket; 
		
		/**
		 * A null argument throws NullPointerException at the switch; the return 1 after it, which
		 * is CreditCard's code, is reached only by a constant with no case.
		 */
		public static int toInteger(SSMobileWalletKitPaymentInstrumentType paymentInstrumentType) {
			switch(paymentInstrumentType) {
				case SSMobileWalletKitPaymentInstrumentTypeCreditCard: {
					return 1;
				}
				case SSMobileWalletKitPaymentInstrumentTypeCASA: {
					return 2;
				}
				case SSMobileWalletKitPaymentInstrumentTypeTicket: {
					return 3;
				}
			}
			
			return 1;
		}
		
		/**
		 * Values outside 1 to 3 return null; an unset paymentInstrumentType field is 0, so
		 * converting it before it is set gives null.
		 */
		public static SSMobileWalletKitPaymentInstrumentType fromInteger(int paymentInstrumentType) {
			switch(paymentInstrumentType) {
				case 1: {
					return SSMobileWalletKitPaymentInstrumentTypeCreditCard;
				}
				case 2: {
					return SSMobileWalletKitPaymentInstrumentTypeCASA;
				}
				case 3: {
					return SSMobileWalletKitPaymentInstrumentTypeTicket;
				}
			}
			
			return null;
		}
	}
	private String walletId;
	@GsonExclusionSerializer
	private String accessToken;
	@GsonExclusionSerializer
	private int amount;
	@GsonExclusionSerializer
	private String latitude;
	@GsonExclusionSerializer
	private String longitude;
	@GsonExclusionSerializer
	private int eppTenure;
	/**
	 * eppTenure and isEpp are separate fields; nothing in this class ties a nonzero tenure to the
	 * flag being true.
	 */
	@GsonExclusionSerializer
	private boolean isEpp;
	/**
	 * Holds a code from SSMobileWalletKitPaymentMethodType.toInteger; it is 0 until
	 * setPaymentMethodType is called, and 0 matches no constant.
	 */
	@GsonExclusionSerializer
	private int paymentMethodType;
	@GsonExclusionSerializer
	private int paymentInstrumentType;
	@GsonExclusionSerializer
	private int chargeType;
	@GsonExclusionSerializer
	private String tid;
	@GsonExclusionSerializer
	private String mid;
	@GsonExclusionDeserializer
	private String approvalCode;
	
	/**
	 * The result amounts from here down to downPaymentAmount are kept as Strings; nothing in this
	 * class parses or checks them.
	 */
	@GsonExclusionDeserializer
	private String 		monthlyTrxAmount;
	@GsonExclusionDeserializer
	private String 		redemptionPoints;
	@GsonExclusionDeserializer
	private String 		redemptionAmount;
	@GsonExclusionDeserializer
	private String 		redemptionPaidAmount;
	@GsonExclusionDeserializer
	private String 		downPaymentAmount;	

	@GsonExclusionDeserializer
	private String 		acsUrl;
	@GsonExclusionDeserializer
	private String 		secure3dRefNo;
	@GsonExclusionDeserializer	
	private String 		transactionId;
	@GsonExclusionDeserializer
	private String 		md; 
	@GsonExclusionDeserializer
	private String		paReq;
	@GsonExclusionDeserializer
	private String		progressPage;
	@GsonExclusionDeserializer
	private String 		termUrl;
	public String getAccessToken() {
		return accessToken;
	}
	public String getAcsUrl() {
		return acsUrl;
	}
	public int getAmount() {
		return amount;
	}
	public String getApprovalCode() {
		return approvalCode;
	}
	public String getCardId() {
		return cardId;
	}
	public int getChargeType() {
		return chargeType;
	}
	public String getDownPaymentAmount() {
		return downPaymentAmount;
	}
	
	public int getEppTenure() {
		return eppTenure;
	}
	public String getLatitude() {
		return latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public String getMd() {
		return md;
	}
	public String getMid() {
		return mid;
	}
	public String getMonthlyTrxAmount() {
		return monthlyTrxAmount;
	}
	public String getPaReq() {
		return paReq;
	}
	public int getPaymentInstrumentType() {
		return paymentInstrumentType;
	}
	public int getPaymentMethodType() {
		return paymentMethodType;
	}
	public String getProgressPage() {
		return progressPage;
	}
	public String getRedemptionAmount() {
		return redemptionAmount;
	}
	public String getRedemptionPaidAmount() {
		return redemptionPaidAmount;
	}
	public String getRedemptionPoints() {
		return redemptionPoints;
	}
	public String getSecure3dRefNo() {
		return secure3dRefNo;
	}
	public String getTermUrl() {
		return termUrl;
	}
	public String getTid() {
		return tid;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public String getWalletId() {
		return walletId;
	}
	public boolean isEpp() {
		return isEpp;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public void setAcsUrl(String acsUrl) {
		this.acsUrl = acsUrl;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public void setChargeType(int chargeType) {
		this.chargeType = chargeType;
	}
	public void setDownPaymentAmount(String downPaymentAmount) {
		this.downPaymentAmount = downPaymentAmount;
	}
	
	public void setEpp(boolean isEpp) {
		this.isEpp = isEpp;
	}
	public void setEppTenure(int eppTenure) {
		this.eppTenure = eppTenure;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public void setMd(String md) {
		this.md = md;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public void setMonthlyTrxAmount(String monthlyTrxAmount) {
		this.monthlyTrxAmount = monthlyTrxAmount;
	}
	public void setPaReq(String paReq) {
		this.paReq = paReq;
	}
	public void setPaymentInstrumentType(int paymentInstrumentType) {
		this.paymentInstrumentType = paymentInstrumentType;
	}
	/**
	 * Accepts any int; an out-of-range code stays stored, and fromInteger maps it to null.
	 */
	public void setPaymentMethodType(int paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}
	public void setProgressPage(String progressPage) {
		this.progressPage = progressPage;
	}
	public void setRedemptionAmount(String redemptionAmount) {
		this.redemptionAmount = redemptionAmount;
	}
	public void setRedemptionPaidAmount(String redemptionPaidAmount) {
		this.redemptionPaidAmount = redemptionPaidAmount;
	}
	public void setRedemptionPoints(String redemptionPoints) {
		this.redemptionPoints = redemptionPoints;
	}
	public void setSecure3dRefNo(String secure3dRefNo) {
		this.secure3dRefNo = secure3dRefNo;
	}
	public void setTermUrl(String termUrl) {
		this.termUrl = termUrl;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public void setWalletId(String walletId) {
		this.walletId = walletId;
	}
}
