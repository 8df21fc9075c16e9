package my.com.elnefen.SSMobileWalletKit;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.vo.SSResponseVO;

/**
 * Call backs of the kit to its host. A request payload comes back through onRequestCompletion,
 * for the host to post to the wallet server; the server's answer goes to processPayload, whose
 * result comes back through onResponseCompletion.
 */
public interface SSMobileWalletKitListener {
    void onError(SSError error);

    void onErrorDialogDismissed(SSMobileWalletKitPayloadType payloadType, SSError error);

    void onRequestCompletion(String payload);

    void onResponseCompletion(SSResponseVO response);

    void SSMobileWalletKitShouldSyncData();
}
