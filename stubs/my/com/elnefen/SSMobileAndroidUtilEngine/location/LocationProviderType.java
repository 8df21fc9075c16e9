/* Stand-in for the maker's Android util library (not served): location provider kinds. */
package my.com.elnefen.SSMobileAndroidUtilEngine.location;

/**
 * Selects a LocationServiceHandler instance. This stand-in serves every type from Android's
 * LocationManager.
 */
public enum LocationProviderType {
    LocationProviderTypeGoogle
}
