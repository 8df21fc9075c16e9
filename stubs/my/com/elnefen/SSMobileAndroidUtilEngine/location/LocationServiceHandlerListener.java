/* Stand-in for the maker's Android util library (not served): location callbacks. */
package my.com.elnefen.SSMobileAndroidUtilEngine.location;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;

/**
 * Delegate of a LocationServiceHandler.
 */
public interface LocationServiceHandlerListener {

    /**
     * A location fix arrived; the accuracy is in metres.
     */
    void locationServiceHandlerDidReceiveLocation(String latitude, String longitude, String accuracy);

    void locationServiceHandlerDidResetLocation();

    /**
     * Codes: 9950 no location permission, 9951 no location provider on.
     */
    void locationServiceHandlerDidReceiveError(SSError error, boolean validLocationOnFix);

    /**
     * Updates were requested; further fixes come through didReceiveLocation.
     */
    void locationServiceHandlerWaitLocationUpdate();
}
