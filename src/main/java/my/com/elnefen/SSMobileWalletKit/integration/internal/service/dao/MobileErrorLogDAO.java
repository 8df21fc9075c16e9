package my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao;

/**
 * Error log request: the member id and the error (code and encrypted UI log) of BaseDAO.
 */
public class MobileErrorLogDAO extends BaseDAO {
}
