package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

import java.util.List;

/**
 * Init request; its response carries the server's parameters.
 */
public class InitDAO extends BaseDAO {
	private List<ParameterDAO> parameterList;
	public List<ParameterDAO> getParameterList() {
		return parameterList;
	}
}
