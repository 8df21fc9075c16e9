/*
 * Routes the results of wallet service requests back to the app's listeners. performRequest
 * records the payload type and asks WalletServiceHandler to build the request on a background
 * thread. The payload or error comes back through a callback, is checked against the recorded
 * type, and is passed on the UI thread to the bind-card, payment or kit listener in KitState,
 * chosen by that type. Application-type errors are shown first in an alert with dialog id 1000,
 * and the app gets them only once its button is pressed. All these steps share the single
 * payloadType field.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import java.util.Locale;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.SharedHandler;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.vo.SSResponseVO;

public class SharedModel implements AlertDialogHandler {

    private static volatile SharedModel instance = null;

    protected SSMobileWalletKitPayloadType payloadType = null;

    /**
     * Holds the application error shown in the dialog so that the button handler can dispatch it.
     * notifyError clears it first and sets it again only for application errors.
     */
    private SSError lastError = null;
    private String logTag = "SharedModel";

    // Constructor
    public SharedModel() {
        super();
    }

    public static SharedModel getInstance() {
        if (instance == null) {
            synchronized (SharedModel.class) {
                if (instance == null) {
                    instance = new SharedModel();
                }
            }
        }
        return instance;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // privates
    // ///////////////////////////////////////////////////////////////////////////

    private void dispatchError(SSError error) {
        // Bind card, OTP and resend OTP errors go to the bind-card listener, and charge app status
        // errors go to the payment listener. Any other type, in-app purchase included, goes to the
        // kit listener, which is whichever specific listener KitState had set last.
        switch (payloadType) {
            case SSMobileWalletKitPayloadTypeBindCard:
            case SSMobileWalletKitPayloadTypeOTP:
            case SSMobileWalletKitPayloadTypeResendOTP:
                KitState.getInstance().getBindCardListener().onError(error);
                break;
            case SSMobileWalletKitPayloadTypeChargeAppStatus:
                KitState.getInstance().getPaymentListener().onError(error);
                break;
            default:
                KitState.getInstance().getKitListener().onError(error);
                break;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Interfaces
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public void alertDialogHandlerButtonDidClicked(int buttonIndex, int dialogId) {
        switch (dialogId) {
            // Only the alert opened by notifyError uses id 1000, and other ids are ignored. The
            // error sent is whatever lastError holds at click time.
            case 1000: // error dialog shown by notifyError
                dispatchError(lastError);

                break;
            default:
                // ignore;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // applications callbacks

    protected void handleRequestResult(final SSMobileWalletKitPayloadType requestPayloadType, final String message) {
        // A result counts only if its type equals the type of the latest request. Example:
        // performRequest(OTP) is followed by performRequest(BindCard) before the OTP payload
        // arrives. The OTP result then finds BindCard and becomes error 9994 instead of reaching a
        // listener.
        if (requestPayloadType == payloadType) {
            notifyRequestCompletion(message);
        } else {
            SdkServiceHelper.addLog(logTag, String.format(Locale.ENGLISH, "9994 ReqPayloadType mismatch: current=%d result=%d",
                    payloadType.ordinal(), requestPayloadType.ordinal()));
            // This error is built without a message, so the application branch of notifyError
            // fills it from getErrorMessageWithCode("9994") before the alert appears.
            SSError error = new SSError("SSMobileWalletKitErrorDomain",
                    SSErrorType.SSErrorTypeApplication, "9994", null, null, null, null);
            notifyError(error);
        }
    }

    protected void handleResponseResult(final SSMobileWalletKitPayloadType requestPayloadType, final SSResponseVO response) {
        if (requestPayloadType == payloadType) {
            notifyResponseCompletion(response);
        } else {
            SdkServiceHelper.addLog(logTag, String.format(Locale.ENGLISH, "9994 RespPayloadType mismatch: current=%d result=%d",
                    payloadType.ordinal(), requestPayloadType.ordinal()));
            SSError error = new SSError("SSMobileWalletKitErrorDomain",
                    SSErrorType.SSErrorTypeApplication, "9994", null, null, null, null);
            notifyError(error);
        }
    }

    protected void handleErrorResult(final SSMobileWalletKitPayloadType requestPayloadType, SSError error) {
        // The type argument is not compared, so an error from an older request is still reported,
        // routed by the current payloadType.
        notifyError(error);
    }

    protected void notifyRequestCompletion(final String message) {
        SharedHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // payloadType is read when this runnable runs on the UI thread, not when it was
                // posted. Charge app status results arrive through the payment listener's OTP
                // callback.
                switch (payloadType) {
                    case SSMobileWalletKitPayloadTypeBindCard:
                        KitState.getInstance().getBindCardListener().SSMobileWalletKitDidSubmitBindCard(message);
                        break;
                    case SSMobileWalletKitPayloadTypeOTP:
                        KitState.getInstance().getBindCardListener().SSMobileWalletKitDidSubmitOTP(message);
                        break;
                    case SSMobileWalletKitPayloadTypeInAppPurchase:
                       KitState.getInstance().getPaymentListener().onRequestCompletion(message);
                        break;
                   case SSMobileWalletKitPayloadTypeChargeAppStatus:
                       KitState.getInstance().getPaymentListener().SSMobileWalletKitDidSubmitOTP(message);
                        break;

                    case SSMobileWalletKitPayloadTypeResendOTP:
                        KitState.getInstance().getBindCardListener().SSMobileWalletKitDidResendOTP(message);
                        break;
                    default:
                        KitState.getInstance().getKitListener().onRequestCompletion(message);
                }
            }
        });
    }

    protected void notifyResponseCompletion(final SSResponseVO response) {
        SharedHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KitState.getInstance().getKitListener().onResponseCompletion(response);
            }
        });
    }

    protected void notifyError(final SSError error) {
        // KitState keeps every reported error, including non-application ones. The local lastError
        // is cleared so that it only ever holds an application error set below.
        KitState.getInstance().setLastError(error);
        lastError = null;
        SharedHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Always notify the app on error event
                if (KitState.getInstance().getActivityEventListener() != null) {
                    // The activity listener, if one is set, sees every error before the app's
                    // listener does. A null error reaches only this listener.
                    KitState.getInstance().getActivityEventListener().onSSActivityError(payloadType, error);
                }

                if (error != null) {
                    if (error.getType() == SSErrorType.SSErrorTypeApplication) {
                        lastError = error;
                        if (StringFormatUtil.isEmptyString(lastError.getMessage())) {
                            lastError.setMessage(SdkServiceHelper.getErrorMessageWithCode(lastError.getCode()));
                        }

                        // Passing this object as the handler makes the OK button call
                        // alertDialogHandlerButtonDidClicked with id 1000, and only that call
                        // dispatches the error.
                        AlertDialogManager.show(KitState.getInstance().getContext(), SharedModel.this,
                                AlertDialogManager.AlertType.AlertDialogTypeSingleAction,
                                1000,
                                AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                                error.getMessage(),
                                AndroidKitContext.getAppContext()
                                        .getResources()
                                        .getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK), null);

                    } else {
                        dispatchError(error);
                    }
                }
            }
        });
    }

    /**
     * Builds the request of this type from the DAO on a background thread, then hands its payload
     * to the listener of the type, or reports the error.
     */
    protected void performRequest(final SSMobileWalletKitPayloadType type, final Object dao) {
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                // The type is recorded before performService starts, so the callbacks of this
                // request are compared against it.
                payloadType = type;

                WalletServiceHandler.getInstance().performService(payloadType, dao, new ServiceCallback() {
                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                        // The parameter shadows the field, so handleRequestResult compares the
                        // type the service reported against the recorded one.
                        handleRequestResult(payloadType, payload);
                    }

                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        SdkServiceHelper.addLog(logTag, "performRequest " + type.name() + " onError code - " + error.getCode());
                        handleErrorResult(payloadType, error);
                    }
                });
            }
        });
    }
}
