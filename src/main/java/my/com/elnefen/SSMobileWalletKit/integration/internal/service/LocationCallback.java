/*
 * Callback for a location request's outcome: ready, or an error.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;

public interface LocationCallback {
    void onLocationReady();

    void onError(SSError error);
}
