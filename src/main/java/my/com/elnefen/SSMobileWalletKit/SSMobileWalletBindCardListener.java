package my.com.elnefen.SSMobileWalletKit;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;

/**
 * Call backs of the bind card and activate card flows. Each submit hands over a request payload
 * for the host to post to the wallet server.
 */
public interface SSMobileWalletBindCardListener extends SSMobileWalletKitListener {
    void SSMobileWalletKitDidSubmitBindCard(String payload);

    void SSMobileWalletKitDidSubmitOTP(String payload);

    void SSMobileWalletKitDidResendOTP(String payload);

    void SSMobileWalletKitDidCancelBindCard();

    void SSMobileWalletKitDidDismissScreen(SSMobileWalletKitPayloadType payloadType, SSError error);
}
