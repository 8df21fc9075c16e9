package my.com.elnefen.SSMobileWalletKit.vo;

/**
 * Answer of initialize; it carries only the payload type and the member id.
 */
public class SSInitVO extends SSResponseVO
{
}
