/*
 * Static entry point for the host app. Each method passes its arguments unchanged to the
 * same-named static method of SSMobileWalletKitImpl and returns nothing, so the host learns of
 * outcomes through the listener it passes in, apart from the NullArgumentException that every call
 * except the two cancel calls declares. The listener type depends on the flow: bindCard and
 * activateCard take SSMobileWalletBindCardListener, inAppPurchase takes
 * SSMobileWalletPaymentListener, and every other call takes the base SSMobileWalletKitListener.
 */
package my.com.elnefen.SSMobileWalletKit;

import android.app.Activity;

import my.com.elnefen.SSMobileWalletKit.integration.internal.service.SSMobileWalletKitImpl;
import my.com.elnefen.SSMobileWalletKit.util.NullArgumentException;
import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardInfoVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSInAppPurchaseVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSVoidInAppPurchaseVO;

/**
 * Public API of the kit. Every call is handed to SSMobileWalletKitImpl, which documents it.
 * initialize must run first.
 */
public final class SSMobileWalletKit {

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private SSMobileWalletKit() {}

    /**
     * applicationKey and memberId are given here, but later calls such as bindCard, syncData and
     * processPayload still take memberId again.
     */
    public static void initialize(Activity activity, String applicationKey, String memberId, SSConfigVO config, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.initialize(activity, applicationKey, memberId, config, listener);
    }

    public static void requestBarcodeData(Activity activity, SSCardInfoVO cardInfo, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.requestBarcodeData(activity, cardInfo, listener);
    }

    public static void bindCard(Activity activity, String memberId, SSDesignVO design, SSMobileWalletBindCardListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.bindCard(activity, memberId, design, listener);
    }

    public static void syncData(Activity activity, String memberId, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.syncData(activity, memberId, listener);
    }

    /**
     * Unlike the other calls, it takes no listener and declares no NullArgumentException.
     */
    public static void cancelBindCard(Activity activity) {
        SSMobileWalletKitImpl.cancelBindCard(activity);
    }

    public static void cancelPaymentOTP(Activity activity) {
        SSMobileWalletKitImpl.cancelPaymentOTP(activity);
    }

    public static void inAppPurchase(Activity activity, SSDesignVO design, SSInAppPurchaseVO purchase, SSMobileWalletPaymentListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.inAppPurchase(activity, design, purchase, listener);
    }

    public static void removeCard(Activity activity, SSCardInfoVO cardInfo, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.removeCard(activity, cardInfo, listener);
    }

    public static void voidInAppPurchase(Activity activity, SSVoidInAppPurchaseVO voidInAppPurchase, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.voidInAppPurchase(activity, voidInAppPurchase, listener);
    }

    public static void saveMobileErrorLog(Activity activity, String applicationKey, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.saveMobileErrorLog(activity, applicationKey, listener);
    }

    /**
     * Takes an SSBindCardVO instead of a memberId, along with the same design value and listener
     * type that bindCard takes.
     */
    public static void activateCard(Activity activity, SSBindCardVO bindCard, SSDesignVO design, SSMobileWalletBindCardListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.activateCard(activity, bindCard, design, listener);
    }

    /**
     * The host uses this to hand in the wallet server's answer to a request payload; memberId goes
     * with every answer.
     */
    public static void processPayload(Activity activity, String payload, String memberId, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.processPayload(activity, payload, memberId, listener);
    }

    /**
     * Overload that also forwards payloadSignatureBinaryDataEncrypted as raw bytes, with no change
     * to it here.
     */
    public static void processPayload(Activity activity, String payload, String memberId, byte[] payloadSignatureBinaryDataEncrypted, SSMobileWalletKitListener listener) throws NullArgumentException {
        SSMobileWalletKitImpl.processPayload(activity, payload, memberId, payloadSignatureBinaryDataEncrypted, listener);
    }
}
