/*
 * Holds the fields shared by the kit's service data objects: service type, member id, version,
 * device, locale, platform, merchant locale, an ErrorDAO and a request-payload flag. The
 * constructor fills in version, platform, device and locale, so every instance starts with them
 * set. Subclasses with no constructor of their own get them through the implicit super call. The
 * member id is trimmed when stored and again when read, and an empty id is stored as null.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

import android.content.res.Resources;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.AndroidDeviceUtil;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.parser.annotations.GsonExclusionSerializer;

/**
 * <b>Description of BaseDAO</b><br>
 * It contain all version, device, locale, OS and merchant information of the
 * SDK. It also contain the error impl when an error occurs.<br>
 */
public class BaseDAO {
	private int 		serviceType;
	private String 		memberId;
	@GsonExclusionSerializer
	private String 		versionNo;
	@GsonExclusionSerializer
	private String 		device;
	@GsonExclusionSerializer
	private String 		locale;
	private String 		platform;
	private String 		merchantLocale;
	
	private ErrorDAO 	error; 
	/*To check the DAO is payload or not*/
	private boolean isRequestPayload;
	public BaseDAO() {
		// The version is stored as the decimal string "7050101", not as an int.
		this.setVersionNo(String.valueOf(7050101));
		this.setPlatform("android");
		this.setDevice(AndroidDeviceUtil.getDeviceModel());
		// Resources.getSystem() reads the device-wide configuration, so this is the system locale,
		// for example "en_US", not a locale applied only to the app's own resources.
		this.setLocale(Resources.getSystem().getConfiguration().locale.toString());
	}
	public String getDevice() {
		return device;
	}
	public ErrorDAO getError() {
		return error;
	}
	public String getLocale() {
		return locale;
	}
	public String getMemberId() {
		// Trims again on read, so a value that reached the field without going through the setter
		// still comes back trimmed.
		if (!StringFormatUtil.isEmptyString(this.memberId)) {
			return this.memberId.trim();
		}
		
		return this.memberId;
	}
	public String getMerchantLocale() {
		return merchantLocale;
	}
	public String getPlatform() {
		return platform;
	}
	public int getServiceType() {
		return serviceType;
	}
	public String getVersionNo() {
		return versionNo;
	}
	public boolean isRequestPayload() {
		return isRequestPayload;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public void setError(ErrorDAO error) {
		this.error = error;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public void setMemberId(String memberId) {
		// For "  M12 " the stored id is "M12"; input that isEmptyString rejects is stored as null
		// instead.
		if (!StringFormatUtil.isEmptyString(memberId)) {
			memberId = memberId.trim();
			this.memberId = memberId;
		} else {
			this.memberId = null;
		}
	}
	public void setMerchantLocale(String merchantLocale) {
		this.merchantLocale = merchantLocale;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public void setRequestPayload(boolean requestPayload) {
		this.isRequestPayload = requestPayload;
	}
	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}
}
