package my.com.elnefen.SSMobileWalletKit;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;

/**
 * Call backs of the in-app purchase flow. The charge status request of a 3-D Secure purchase
 * comes back through SSMobileWalletKitDidSubmitOTP.
 */
public interface SSMobileWalletPaymentListener extends SSMobileWalletKitListener {
    void SSMobileWalletKitDidSubmitOTP(String payload);

    void SSMobileWalletKitDidCancelPaymentOTP();

    void SSMobileWalletKitDidDismissScreen(SSMobileWalletKitPayloadType payloadType, SSError error);
}
