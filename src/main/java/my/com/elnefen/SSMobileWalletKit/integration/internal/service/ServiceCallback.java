/*
 * Callbacks the wallet service handler reports to: onPayloadReady gets the encrypted request
 * envelope, onResponse a decoded response and onError a failure, each with its payload type.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;

public interface ServiceCallback {

    void onResponse (SSMobileWalletKitPayloadType payloadType, Object responseObject);

    void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String requestJson);

    void onError (SSMobileWalletKitPayloadType payloadType, SSError error);
}
