/*
 * Card record with getters only, so its fields are never filled through its own methods. Every
 * field, the status and expiry included, is held as a String.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

import java.util.List;

/**
 * A card as the wallet server sends it and the kit stores it, with its barcodes.
 */
public class CardDAO {
	private String cardId;
	private String status;
	/**
	 * May be null when nothing filled it, so check it before iterating.
	 */
	private List<BarcodeDAO> barcodeList;
	private String issuerName;
	private String maskedPan;
	private String expiryDate;
	private String vToken;
	private String cobrandCCInfo;
	private String isInvVhcMember;
	public String getCardId() {
		return cardId;
	}
	public String getStatus() {
		return status;
	}
	public List<BarcodeDAO> getBarcodeList() {
		return barcodeList;
	}
	public String getIssuerName() {
		return issuerName;
	}
	public String getMaskedPan() {
		return maskedPan;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public String getvToken() {
		return vToken;
	}
	public String getCobrandCCInfo() {
		return cobrandCCInfo;
	}
	public String getIsInvVhcMember() {
		return isInvVhcMember;
	}
}
