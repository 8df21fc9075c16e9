package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * One server parameter of the init response, e.g. id "200" for the default locale.
 */
public class ParameterDAO {
	private String paramId;
	private String paramValue;
	public String getParamId() {
		return paramId;
	}
	public String getParamValue() {
		return paramValue;
	}
}
