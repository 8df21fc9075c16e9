package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * A barcode of a card. expiryDate and usedDate are epoch milliseconds held as strings; usedDate
 * is empty until the barcode is handed out.
 */
public class BarcodeDAO {
	private String barcode;
	private String usedDate;
	private String latitude;
	private String longitude;
	private String expiryDate;
	public String getBarcode() {
		return barcode;
	}
	public String getUsedDate() {
		return usedDate;
	}
	public void setUsedDate(String usedDate) {
		this.usedDate = usedDate;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
}
