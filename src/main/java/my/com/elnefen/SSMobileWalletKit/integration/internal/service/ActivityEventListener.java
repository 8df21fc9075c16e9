/*
 * Callbacks through which payload results and errors reach the kit's current screen;
 * PayloadProcessor calls the result and error methods from the UI thread.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.content.Intent;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;

public interface ActivityEventListener {
    public void onSSActivityResult(SSMobileWalletKitPayloadType payloadType, Intent intent);
    public void onSSActivityError(SSMobileWalletKitPayloadType payloadType, SSError error);
    public void onSSActivityDismiss();
}
