/*
 * Public entry points of a wallet kit held as one shared instance, which can only be reached
 * through static methods. Each operation resets the per-call flags, applies the locale and checks
 * the context and listener. It then checks its own arguments, reporting the first null or empty
 * one as error 9002 with that parameter's name. Valid calls go to runIfInitialized, which may wait
 * for a location, and then to verifySession for the rooted-device and member-id checks. Only after
 * those does a callback store listeners or design in KitState and hand off to a service. Failures
 * go through handleError, which either shows dialog 1000, answered later by
 * alertDialogHandlerButtonDidClicked, or calls the listener's onError at once.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.AndroidDeviceUtil;
import my.com.elnefen.SSMobileAndroidUtilEngine.common.PermissionUtil;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletBindCardListener;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletKitListener;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletPaymentListener;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.ui.SSACSActivity;
import my.com.elnefen.SSMobileWalletKit.util.NullArgumentException;
import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardInfoVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSInAppPurchaseVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSVoidInAppPurchaseVO;

import org.junit.Assert;

/**
 * Singleton that carries the per-call flags and acts as the AlertDialogHandler for the error
 * dialogs it shows. Its button callbacks therefore come back to this same object.
 */
public class SSMobileWalletKitImpl implements AlertDialogHandler
{
    /**
     * Volatile so that a thread reading a non-null reference in getInstance's unlocked first check
     * sees a fully constructed object.
     */
    private static volatile SSMobileWalletKitImpl instance;

    /**
     * Log tag passed to every SdkServiceHelper log call and used in the entry-log text.
     */
    private static String TAG = "SSMobileWalletKitImpl";
    /**
     * Error waiting for dialog 1000 to be dismissed. Only handleError's dialog branch sets it, and
     * the button handler passes it to the listener.
     */
    private SSError lastError = null;
    /**
     * True only while initialize runs. It lets runIfInitialized pass before KitState is
     * processing, and it makes verifySession skip the member id match for initialize's own call,
     * because initUser stores the user only after that check.
     */
    private boolean initStarted = false;
    /**
     * Set true only by processPayload, and set back to false by resetState and by most other entry
     * points. While true, runIfInitialized skips the location request and verifySession always
     * compares the member id.
     */
    private boolean payloadMode = false; // For processPayload scenario
    /**
     * Operation kind of the most recent entry call, reported in onErrorDialogDismissed.
     * processPayload does not update it, so a payload error reports the kind of the call made
     * before it.
     */
    private SSMobileWalletKitPayloadType payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeUnknown;
    /**
     * Keeps registerPermissionReceiver from adding the same receiver twice when initialize runs
     * repeatedly. It is reset only by unregisterPermissionReceiver.
     */
    private boolean receiverRegistered = false;

    /**
     * JUnit's Assert throws AssertionError whether or not JVM assertions are enabled. A second
     * construction after getInstance has stored the first object therefore fails at once.
     */
    public SSMobileWalletKitImpl()
    {
        // Block duplicate instance creation
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static final SSMobileWalletKitImpl getInstance()
    {
        if (instance == null)
        {
            synchronized (SSMobileWalletKitImpl.class)
            {
                if (instance == null)
                {
                    instance = new SSMobileWalletKitImpl();
                }
            }
        }

        return instance;
    }

    /**
     * To cancel the dialog and clear the state when the existing payment flow is cancelled
     */
    public static final void cancelPaymentOTP(Activity activity) {
        // Puts the flags back to the same values requestBarcodeData uses. KitState is kept apart
        // from its context, so the listeners stored by earlier calls are still there for the
        // notifications below.
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeUnknown;
        // With the context null, handleError takes its listener branch, since null is not an
        // Activity, until requireContextAndListener stores a new one. It does that only while no
        // activity event listener is set.
        KitState.getInstance().setContext(null);
        CardScanManager.getInstance().applyLocale(activity);

        // The activity is told to dismiss before the payment listener hears of the cancel, so the
        // listener's callback runs after the dismiss request.
        if (KitState.getInstance().getActivityEventListener() != null) {
            KitState.getInstance().getActivityEventListener().onSSActivityDismiss();
        }

        if (KitState.getInstance().getPaymentListener() != null) {
            KitState.getInstance().getPaymentListener().SSMobileWalletKitDidCancelPaymentOTP();
        }
    }

    /**
     * Called only by initialize, before it sets its own flags. payloadType is not touched here
     * because initialize sets it right after.
     */
    private void resetState() {
        initStarted = false;
        payloadMode = false;
        KitState.clearInstance();
    }

    /**
     * Acts only when the receiver was registered and an app context exists. It clears the flag so
     * a later registerPermissionReceiver can add the receiver again.
     */
    private void unregisterPermissionReceiver() {
        if(receiverRegistered && AndroidKitContext.getAppContext() != null) {
            LocalBroadcastManager.getInstance(AndroidKitContext.getAppContext()).unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Only the dialog id picks the action; the button index is ignored. Dialog 1000 is the one that
     * handleError shows.
     */
    @Override
    public void alertDialogHandlerButtonDidClicked(int buttonIndex, int dialogId)
    {
        // 1000: error dialog, 1001: request completion
        if (dialogId == 1000) {
            // The listener read here is the one handleError stored just before it showed the
            // dialog. The error is written to KitState only now, on dismissal, so
            // saveMobileErrorLog can see a dialog error only after the button is pressed.
            if (KitState.getInstance().getKitListener() != null) {
                KitState.getInstance().setLastError(lastError);
                KitState.getInstance().getKitListener().onError(lastError);
                // Calls onError first and then onErrorDialogDismissed, both with the same error.
                // payloadType is read from the singleton, which is this object.
                KitState.getInstance().getKitListener().onErrorDialogDismissed(SSMobileWalletKitImpl.getInstance().payloadType, lastError);
            }
        } else if (dialogId == 1001) {
            if (KitState.getInstance().getKitListener() != null) {
                // A completion on dialog 1001 carries a null result.
                KitState.getInstance().getKitListener().onRequestCompletion(null);
            }
        }
    }

    /**
     * This method is used to initialize and run the Kit library.
     * The method shall be invoked before any usage of other methods.
     *
     *  @param activity Parent activity
     *  @param applicationKey Unique value for the intended app
     *  @param memberId Unique value per app user e.g., userID.
     *  @param config Config Object with different parameters for Kit APIs
     *  @param listener Listener for Kit related call backs
     *  @throws NullArgumentException Exception thrown due to null arguments
     */
    public static  final void initialize(Activity activity, String applicationKey, String memberId, SSConfigVO config, SSMobileWalletKitListener listener) throws NullArgumentException
    {
        // resetState runs first, which also clears any payloadMode left by processPayload. Then
        // initStarted is set true, which lets runIfInitialized pass below even though processing
        // is forced false at 142.
        SSMobileWalletKitImpl.getInstance().resetState();
        SSMobileWalletKitImpl.getInstance().initStarted = true;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInit;
        KitState.getInstance().setProcessing(false);
        // Only one parameter is named, the first empty one in the order applicationKey, memberId,
        // applicationContext. For example, an empty key together with an empty memberId is
        // reported as "applicationKey".
        boolean isInvalid = false;
        String invalidParam = "";
        // Throws NullArgumentException for a null activity or listener before any argument check,
        // so handleError always gets a non-null listener from these callers.
        requireContextAndListener(activity, listener);
        try {
            // The catch turns any NullPointerException raised in this block into the parameter
            // name "config".
            SdkServiceHelper.checkNotNull(config);
            if (StringFormatUtil.isEmptyString(applicationKey) || StringFormatUtil.isEmptyString(memberId) || config.getApplicationContext() == null)
            {
                isInvalid = true;
                if (StringFormatUtil.isEmptyString(applicationKey)) {
                    invalidParam = "applicationKey";
                } else if (StringFormatUtil.isEmptyString(memberId)) {
                    invalidParam = "memberId";
                } else if (config.getApplicationContext() == null) {
                    invalidParam = "applicationContext";
                }
            }
        } catch (NullPointerException e) {
            isInvalid = true;
            invalidParam = "config";
        }

        // This check runs before AndroidKitContext.init. On a first run handleError therefore
        // finds no app context and uses its built-in message and dialog labels.
        if (isInvalid)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter!");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, invalidParam), listener);
            return;
        }

        // Init context
        AndroidKitContext.init(config);

        // Set the config to kit state
        KitState.getInstance().setConfig(config);
        // Runs after the config is stored in KitState.
        CardScanManager.getInstance().applyLocale(activity);
        // Placed after AndroidKitContext.init because registration is skipped while no app context
        // exists. On a first run it would otherwise never register.
        SSMobileWalletKitImpl.getInstance().registerPermissionReceiver();

        SdkServiceHelper.replaceLog(TAG, "init start memberId - (" + memberId + ")");
        // Passes the availability check because initStarted is true. In verifySession the
        // member-id check is skipped, since payloadMode was set false above, and only the
        // rooted-device check applies.
        getInstance().runIfInitialized(memberId, new LocationCallback(){

            @Override
            public void onLocationReady() {
                // Listener and application key are stored only once the session checks pass. An
                // earlier failure goes straight to handleError with the listener argument.
                KitState.getInstance().setKitListener(listener);
                AppKeyStore.getInstance().setApplicationKey(applicationKey);

                try
                {
                    // initUser must come before performInit. The member id it stores is what
                    // verifySession compares against on later calls, and an SSError from either
                    // call is sent to handleError.
                    UserDataStore.getInstance().initUser(applicationKey, memberId);
                    InitModel.getInstance().performInit();
                } catch (SSError error) {
                    SdkServiceHelper.addLog(TAG, "init catch error");
                    handleError(error, listener);
                }
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "init onError");
                handleError(error, listener);
            }
        });
    }

    /**
     * This method requests Barcode Data with the selected card to perform a payment.
     *
     * @param activity Parent activity
     * @param cardInfo pre-defined card info object
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void requestBarcodeData(Activity activity, SSCardInfoVO cardInfo, SSMobileWalletKitListener listener) throws NullArgumentException
    {
        // Null-safe because cardInfo has not been checked yet when this log line is built.
        SdkServiceHelper.replaceLog(TAG, "requestBarcodeData (" + (cardInfo != null ? cardInfo.getMemberId() : null) + ")");
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeUnknown;

        // applyLocale runs before requireContextAndListener, so the locale is applied even when
        // that check throws.
        CardScanManager.getInstance().applyLocale(activity);
        requireContextAndListener(activity, listener);
        boolean isInvalid = false;
        // Starts true and flips right after cardInfo passes checkNotNull, so the catch can tell
        // which level was null. A null cardInfo gives "cardInfo" and a null getCard() gives
        // "card".
        boolean isCardInfoInvalid = true;
        String invalidParam = "";

        try {
            SdkServiceHelper.checkNotNull(cardInfo);
            isCardInfoInvalid = false;
            SdkServiceHelper.checkNotNull(cardInfo.getCard());
            if (StringFormatUtil.isEmptyString(cardInfo.getMemberId()) || StringFormatUtil.isEmptyString(cardInfo.getCard().getCardId()))
            {
                isInvalid = true;
                if (StringFormatUtil.isEmptyString(cardInfo.getMemberId())) {
                    invalidParam = "memberId";
                } else if (StringFormatUtil.isEmptyString(cardInfo.getCard().getCardId())) {
                    invalidParam = "cardId";
                }
            }
        } catch (NullPointerException e) {
            isInvalid = true;
            if (isCardInfoInvalid) {
                invalidParam = "cardInfo";
            } else {
                invalidParam = "card";
            }
        }

        if (isInvalid)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, invalidParam), listener);
            return;
        }

        // initStarted is false here, so this passes only while an app context exists and KitState
        // reports processing. Otherwise the callback's onError receives 9001.
        getInstance().runIfInitialized(cardInfo.getMemberId(), new LocationCallback() {
            @Override
            public void onLocationReady() {
                // The listener is stored after verification, so PaymentService results go to this
                // call's listener.
                KitState.getInstance().setKitListener(listener);
                PaymentService.getInstance().requestBarcodeData(cardInfo.getCard());
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "requestBarcodeData onError");
                handleError(error, listener);
            }
        });
    }

    /**
     * This method starts the bind card flow: it shows the loading view and starts the card scan.
     *
     * @param activity Parent activity
     * @param memberId Member id
     * @param design Customize the UI with the design properties.
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void bindCard(Activity activity, String memberId, SSDesignVO design, SSMobileWalletBindCardListener listener) throws NullArgumentException
    {
        SdkServiceHelper.replaceLog(TAG, "bindCard start (" + memberId + ")");
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        // The listener here is an SSMobileWalletBindCardListener, which is passed to
        // requireContextAndListener and handleError as an SSMobileWalletKitListener, so it must be
        // one.
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard;
        CardScanManager.getInstance().applyLocale(activity);
        requireContextAndListener(activity, listener);
        boolean isInvalid = false;
        String invalidParam = "";

        try {
            // A null design falls into the catch as "design". memberId is checked before the
            // parent activity, so an empty memberId is reported first.
            SdkServiceHelper.checkNotNull(design);
            if (StringFormatUtil.isEmptyString(memberId) || design.getParentActivity() == null)
            {
                isInvalid = true;
                if (StringFormatUtil.isEmptyString(memberId)) {
                    invalidParam = "memberId";
                } else if (design.getParentActivity() == null) {
                    invalidParam = "parentActivity";
                }
            }
        } catch (NullPointerException e) {
            isInvalid = true;
            invalidParam = "design";
        }

        if (isInvalid)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, invalidParam), listener);
            return;
        }

        getInstance().runIfInitialized(memberId, new LocationCallback() {
            @Override
            public void onLocationReady() {
                // The loading view is shown on the context stored in KitState, which is this
                // activity unless an activity event listener was already set.
                LoadingDialog.showWithMessage(KitState.getInstance().getContext(), R.style.fade_in_out_animation,
                        KitState.getInstance().getContext().getResources().getString(R.string.SSMOBILEWALLETKIT_LOADING_VIEW_MSG_DEFAULT_MSG));

                KitState.getInstance().setDesign(design);
                KitState.getInstance().setBindCardListener(listener);
                // hideLoading runs as soon as checkCameraAndScan returns, so the loading view
                // covers only the work done before that return.
                CardScanManager.getInstance().checkCameraAndScan();
                LoadingDialog.hideLoading();
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "bindCard onError");
                // handleError's listener branch already hides loading. This call also covers the
                // dialog branch, which does not.
                handleError(error, listener);
                LoadingDialog.hideLoading();
            }
        });
    }

    /**
     * This function is used to synchronize the data.
     *
     *  @param activity Parent activity
     *  @param memberId Member id
     *  @param listener Listener to receive observer calls back
     *  @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void syncData(Activity activity, String memberId, SSMobileWalletKitListener listener) throws NullArgumentException
    {
        SdkServiceHelper.replaceLog(TAG, "syncData start (" + memberId + ")");
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeSyncData;
        CardScanManager.getInstance().applyLocale(activity);
        requireContextAndListener(activity, listener);

        // Only memberId is checked here. A null or empty value gives 9002 with the name
        // "memberId".
        if (StringFormatUtil.isEmptyString(memberId))
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, "memberId"), listener);
            return;
        }

        getInstance().runIfInitialized(memberId, new LocationCallback() {
            @Override
            public void onLocationReady() {
                // The listener is stored before PaymentService.syncData runs.
                KitState.getInstance().setKitListener(listener);
                PaymentService.getInstance().syncData();
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "syncData onError");
                handleError(error, listener);
            }
        });
    }

    /**
     * Checks run in this order: rooted device, then member id match (skipped for initialize's own
     * call, never for processPayload), then onLocationReady. Each failure calls onError once and
     * returns.
     */
    private void verifySession(String memberId, LocationCallback callback) {
        /** Checks if device is rooted */
        try {
            // Check if device is rooted or not
            AndroidDeviceUtil.checkDeviceRooted(AndroidKitContext.getAppContext());

        } catch (Exception e) {
            // The error carries its own message, so handleError keeps it rather than filling a
            // default. Any exception from the root check is reported this way, and 9990 is one of
            // the codes that saveMobileErrorLog acts on.
            callback.onError(new SSError("SSMobileWalletKitErrorDomain",
                    SSErrorType.SSErrorTypeApplication,
                    "9990",
                    SdkServiceHelper.getSdkErrorMessage(), SdkServiceHelper.getRootedDeviceMessage()
                    + " [9990]", null, null));
            return;
        }

        /** Verifies if memberId is valid */
        if (!initStarted || payloadMode) {

            // Stays false for a null or empty memberId, so such an id always ends in 9003.
            boolean isValid = false;

            if (!StringFormatUtil.isEmptyString(memberId)) {
                try {
                    // For example, after initialize with "A", a syncData call with "B" gets here
                    // with initStarted false. "B".equals("A") is false, so it reports 9003. An
                    // SSError from reading the stored member goes to onError as it is.
                    isValid = memberId.equals(UserDataStore.getInstance().getMemberId());
                } catch (SSError error) {
                    callback.onError(error);
                    return;
                }
            }

            if (!isValid) {
                if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled()) {
                    AndroidKitContext.getLogger().error("Error occurred due to mismatch memberID!");
                }
                // The message is null so handleError fills in the default text for code 9003.
                callback.onError(new SSError("SSMobileWalletKitErrorDomain",
                        SSErrorType.SSErrorTypeApplication,
                        "9003",
                        null, null, null, null));
                return;
            }
        }

        // Success
        callback.onLocationReady();

    }

    /**
     * To cancel the dialog and clear the state when the scan is cancelled from scanner
     *
     * @param activity Parent activity
     */
    public static final void cancelBindCard(Activity activity)
    {
        // Same resets as cancelPaymentOTP, but the cancel goes to the bind card listener stored by
        // bindCard or activateCard.
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeUnknown;
        // Clearing the context before notifying means any error raised during these callbacks
        // reaches the listener directly instead of a dialog.
        KitState.getInstance().setContext(null);
        CardScanManager.getInstance().applyLocale(activity);

        if (KitState.getInstance().getActivityEventListener() != null) {
            KitState.getInstance().getActivityEventListener().onSSActivityDismiss();
        }

        if (KitState.getInstance().getBindCardListener() != null) {
            KitState.getInstance().getBindCardListener().SSMobileWalletKitDidCancelBindCard();
        }
    }

    /**
     *  This method should be invoked to perform the InApp Payment Flow.
     *
     * @param activity Parent activity
     * @param design Customize the UI with the design properties.
     * @param purchase SSInAppPurchaseVO object
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void inAppPurchase(Activity activity, SSDesignVO design, SSInAppPurchaseVO purchase, SSMobileWalletPaymentListener listener) throws NullArgumentException
    {
        // Null-safe because purchase is not checked until after this log line.
        SdkServiceHelper.replaceLog(TAG, "inAppPurchase start (" + (purchase != null ? purchase.getMemberId() : null) + ")");
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInAppPurchase;
        CardScanManager.getInstance().applyLocale(activity);
        requireContextAndListener(activity, listener);
        boolean isInvalid = false;
        // Flips right after checkNotNull(purchase), so a null purchase is reported as
        // "inAppPurchase". memberId is checked before cardId.
        boolean isPurchaseInvalid = true;
        String invalidParam = "";

        try {
            SdkServiceHelper.checkNotNull(purchase);
            isPurchaseInvalid = false;
            if (StringFormatUtil.isEmptyString(purchase.getMemberId()) || StringFormatUtil.isEmptyString(purchase.getCardId()))
            {
                isInvalid = true;
                if (StringFormatUtil.isEmptyString(purchase.getMemberId())) {
                    invalidParam = "memberId";
                } else if (StringFormatUtil.isEmptyString(purchase.getCardId())) {
                    invalidParam = "cardId";
                }
            }
        } catch (NullPointerException e) {
            isInvalid = true;
            if (isPurchaseInvalid) {
                invalidParam = "inAppPurchase";
            } else {
                invalidParam = "design";
            }
        }

        if (isInvalid)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, invalidParam), listener);
            return;
        }

        // purchase.getMemberId() is non-empty here because the checks above returned otherwise.
        getInstance().runIfInitialized(purchase.getMemberId(), new LocationCallback() {
            @Override
            public void onLocationReady() {
                // Design and payment listener are stored before performInAppPurchase runs, so the
                // purchase flow reads this call's values from KitState.
                KitState.getInstance().setDesign(design);
                KitState.getInstance().setPaymentListener(listener);
                PaymentService.getInstance().performInAppPurchase(purchase);
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "inAppPurchase onError");
                handleError(error, listener);
            }
        });
    }

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent inside this process on that
     * action reach the receiver. They are delivered on the main thread.
     */
    private void registerPermissionReceiver() {
        if (!receiverRegistered && AndroidKitContext.getAppContext() != null) {
            LocalBroadcastManager.getInstance(AndroidKitContext.getAppContext()).registerReceiver(permissionReceiver,
                    new IntentFilter("my.com.elnefen.location.PERMISSION"));
            // Set only after a successful registration, so a call made with no app context can be
            // retried later.
            receiverRegistered = true;
        }
    }

    /**
     * This function is used to remove a card.
     *
     * @param activity Parent activity
     * @param cardInfo pre-defined card info object
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void removeCard(Activity activity, SSCardInfoVO cardInfo, SSMobileWalletKitListener listener) throws NullArgumentException {
        // Null-safe because cardInfo is not checked until after this log line.
        SdkServiceHelper.replaceLog(TAG, "removeCard start (" + (cardInfo != null ? cardInfo.getMemberId() : null) + ")");
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeUnknown;

        CardScanManager.getInstance().applyLocale(activity);
        requireContextAndListener(activity, listener);
        boolean isInvalid = false;
        boolean isCardInfoInvalid = true;
        String invalidParam = "";

        try {
            // Same two-level check as requestBarcodeData: a null cardInfo gives "cardInfo", a null
            // getCard() gives "card", and then an empty memberId or cardId is named.
            SdkServiceHelper.checkNotNull(cardInfo);
            isCardInfoInvalid = false;
            SdkServiceHelper.checkNotNull(cardInfo.getCard());
            if (StringFormatUtil.isEmptyString(cardInfo.getMemberId()) || StringFormatUtil.isEmptyString(cardInfo.getCard().getCardId()))
            {
                isInvalid = true;
                if (StringFormatUtil.isEmptyString(cardInfo.getMemberId())) {
                    invalidParam = "memberId";
                } else if (StringFormatUtil.isEmptyString(cardInfo.getCard().getCardId())) {
                    invalidParam = "cardId";
                }
            }
        } catch (NullPointerException e) {
            isInvalid = true;
            if (isCardInfoInvalid) {
                invalidParam = "cardInfo";
            } else {
                invalidParam = "card";
            }
        }

        if (isInvalid)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, invalidParam), listener);
            return;
        }

        getInstance().runIfInitialized(cardInfo.getMemberId(), new LocationCallback() {
            @Override
            public void onLocationReady() {
                // The listener is stored before BindCardModel runs, so the removal result reaches
                // this call's listener.
                KitState.getInstance().setKitListener(listener);
                BindCardModel.getInstance().performRemoveCard(cardInfo.getCard());
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "removeCard onError");
                handleError(error, listener);
            }
        });
    }

    /**
     * This method should be invoked to perform the Void InApp Purchase
     *
     * @param activity Parent activity
     * @param voidInAppPurchase SSVoidInAppPurchaseVO object
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void voidInAppPurchase(Activity activity, SSVoidInAppPurchaseVO voidInAppPurchase, SSMobileWalletKitListener listener) throws NullArgumentException
    {
        // Null-safe because voidInAppPurchase is not checked until after this log line.
        SdkServiceHelper.replaceLog(TAG, "voidInAppPurchase start (" + (voidInAppPurchase != null ? voidInAppPurchase.getMemberId() : null) + ")");
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeVoidInAppPurchase;
        CardScanManager.getInstance().applyLocale(activity);
        requireContextAndListener(activity, listener);
        boolean isInvalid = false;
        boolean isVoidInvalid = true;
        String invalidParam = "";

        try {
            SdkServiceHelper.checkNotNull(voidInAppPurchase);
            isVoidInvalid = false;
            // Only memberId is checked here. A null voidInAppPurchase itself falls into the catch
            // as "inAppPurchase".
            if (StringFormatUtil.isEmptyString(voidInAppPurchase.getMemberId()))
            {
                isInvalid = true;
                if (StringFormatUtil.isEmptyString(voidInAppPurchase.getMemberId())) {
                    invalidParam = "memberId";
                }
            }
        } catch (NullPointerException e) {
            isInvalid = true;
            if (isVoidInvalid) {
                invalidParam = "inAppPurchase";
            } else {
                invalidParam = "design";
            }
        }

        if (isInvalid)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, invalidParam), listener);
            return;
        }

        getInstance().runIfInitialized(voidInAppPurchase.getMemberId(), new LocationCallback() {
            @Override
            public void onLocationReady() {
                // The listener is stored before performVoidInAppPurchase runs.
                KitState.getInstance().setKitListener(listener);
                PaymentService.getInstance().performVoidInAppPurchase(voidInAppPurchase);
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "voidInAppPurchase onError");
                handleError(error, listener);
            }
        });
    }

    /**
     *<li>Sends the error log when the last error was 9994 or 9990 (device rooted); otherwise completes the request right away</li>
     * @param activity Parent activity
     * @param applicationKey Unique value for the intended app
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void saveMobileErrorLog(Activity activity, final String applicationKey, SSMobileWalletKitListener listener) throws NullArgumentException {

        // The last error is stored by handleError's listener branch or by a dialog 1000 dismissal.
        if (KitState.getInstance().getLastError() != null) {

            String errorCode = KitState.getInstance().getLastError().getCode();

            if ("9994".equals(errorCode) ||
                    "9990".equals(errorCode)) {

                // The flags, locale and context and listener checks run only in this branch. In
                // the other branches no NullArgumentException is thrown even for a null activity.
                SSMobileWalletKitImpl.getInstance().initStarted = false;
                SSMobileWalletKitImpl.getInstance().payloadMode = false;
                SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeSaveMobileErrorLog;
                CardScanManager.getInstance().applyLocale(activity);

                requireContextAndListener(activity, listener);
                boolean isInvalid = false;
                String invalidParam = "";

                // An empty applicationKey gives 9002 with the name "applicationKey".
                if (StringFormatUtil.isEmptyString(applicationKey)) {
                    isInvalid = true;
                    invalidParam = "applicationKey";
                }

                if (isInvalid)
                {
                    if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
                    {
                        AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
                    }

                    handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                            "9002",
                            null, null, null, invalidParam), listener);
                    return;
                }

                // ErrorLogService reports through the listener stored here.
                KitState.getInstance().setKitListener(listener);
                ErrorLogService.getInstance().sendErrorLog(applicationKey);

            } else {
                // With no stored error, or a code other than 9994 or 9990, the request completes
                // at once with a null result. The listener null checks here matter because
                // requireContextAndListener has not run.
                if (listener != null) {
                    listener.onRequestCompletion(null);
                }
            }
        } else {
            if (listener != null) {
                listener.onRequestCompletion(null);
            }
        }
    }

    /**
     * This method is to activate a card in the SDK
     * @param activity Parent activity
     * @param bindCard SSBindCardVO Object
     * @param design Customize the UI with the design properties.
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void activateCard(Activity activity, SSBindCardVO bindCard, SSDesignVO design, SSMobileWalletBindCardListener listener) throws NullArgumentException {
        // Null-safe because bindCard is not checked until after this log line.
        SdkServiceHelper.replaceLog(TAG, "activateCard start (" + (bindCard != null ? bindCard.getMemberId() : null) + ")");
        SSMobileWalletKitImpl.getInstance().initStarted = false;
        SSMobileWalletKitImpl.getInstance().payloadMode = false;
        SSMobileWalletKitImpl.getInstance().payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeActivateCard;

        CardScanManager.getInstance().applyLocale(activity);
        requireContextAndListener(activity, listener);
        boolean isInvalid = false;
        boolean isCardInfoInvalid = true;
        String invalidParam = "";

        try {
            // getCard() is not checked on its own. With a non-empty memberId, a null card throws
            // at getCard().getCardId() after the flag flips, giving "card". With an empty memberId
            // the || stops early and "memberId" is reported.
            SdkServiceHelper.checkNotNull(bindCard);
            isCardInfoInvalid = false;
            if (StringFormatUtil.isEmptyString(bindCard.getMemberId()) || StringFormatUtil.isEmptyString(bindCard.getCard().getCardId()))
            {
                isInvalid = true;
                if (StringFormatUtil.isEmptyString(bindCard.getMemberId())) {
                    invalidParam = "memberId";
                } else if (StringFormatUtil.isEmptyString(bindCard.getCard().getCardId())) {
                    invalidParam = "cardId";
                }
            }
        } catch (NullPointerException e) {
            isInvalid = true;
            if (isCardInfoInvalid) {
                invalidParam = "cardInfo";
            } else {
                invalidParam = "card";
            }
        }

        if (isInvalid)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }
            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, invalidParam), listener);
            return;
        }

        getInstance().runIfInitialized(bindCard.getMemberId(), new LocationCallback() {
            @Override
            public void onLocationReady() {
                // Design and bind card listener are stored before performActivateCard, which reads
                // them from KitState.
                KitState.getInstance().setDesign(design);
                KitState.getInstance().setBindCardListener(listener);
                BindCardModel.getInstance().performActivateCard(bindCard);
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "activateCard onError");
                handleError(error, listener);
            }
        });
    }

    public static final void processPayload(Activity activity, String payload, String memberId, SSMobileWalletKitListener listener) throws NullArgumentException {
        // Overload with no signature data; it passes null for the signature bytes.
        processPayload(activity, payload, memberId, null, listener);
    }

    /**
     * This function processes the given response payload for the member.
     *
     * @param activity Parent activity
     * @param payload    Response payload to process
     * @param memberId Member id
     * @param payloadSignatureBinaryDataEncrypted Encrypted signature data of the payload, may be null
     * @param listener Listener to receive observer calls back
     * @throws NullArgumentException Exception thrown due to null arguments
     */
    public static final void processPayload(Activity activity, String payload, String memberId, byte[] payloadSignatureBinaryDataEncrypted, SSMobileWalletKitListener listener) throws NullArgumentException {
        SdkServiceHelper.addLog(TAG, "processPayload start memberId - (" + memberId + ") responsePayload - (" + payload + ")");
        // Only payloadMode changes here; initStarted and payloadType keep whatever the previous
        // call left. payloadMode makes verifySession match the member id even during initialize.
        getInstance().payloadMode = true;
        // The session id is written before any check, so even a call that fails below updates it.
        // runIfInitialized writes it again on the normal path.
        KitState.getInstance().setSessionId(memberId);
        requireContextAndListener(activity, listener);

        // Only null is rejected here; an empty payload string passes this check. The error is of
        // business type, so handleError sends it to the listener without a dialog.
        if (payload == null) {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Null response payload, return to client handle! ");
            }

            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeBusiness,
                    "9301",
                    null, null, null, null), listener);
            return;
        }

        if (StringFormatUtil.isEmptyString(memberId))
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null or empty parameter! ");
            }

            handleError(new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication,
                    "9002",
                    null, null, null, "memberId"), listener);
            return;
        }

        // payloadMode is true, so runIfInitialized calls verifySession directly with no location
        // request, and the member id must match the stored user.
        getInstance().runIfInitialized(memberId, new LocationCallback() {
            @Override
            public void onLocationReady() {
                KitState.getInstance().setKitListener(listener);
                PayloadProcessor.getInstance().processPayload(payload, payloadSignatureBinaryDataEncrypted);
            }

            @Override
            public void onError(SSError error) {
                SdkServiceHelper.addLog(TAG, "processPayload onError");
                SSMobileWalletKitImpl.handleError(error, listener);
            }
        });
    }

    /**
     * Callers pass their Activity. Storing it as the context is what lets handleError show a
     * dialog, since its dialog branch requires an Activity instance.
     */
    private static void requireContextAndListener(Context context, SSMobileWalletKitListener listener) throws NullArgumentException
    {
        if (context == null)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null Context!");
            }
            // Thrown before the listener is checked, so a null activity is reported even when the
            // listener is also null.
            throw new NullArgumentException();
        } else {
            // While an activity event listener is set, the stored context is left unchanged.
            if (KitState.getInstance().getActivityEventListener() == null) {
                KitState.getInstance().setContext(context);
            }
        }

        if (listener == null)
        {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to null SSMobileWalletKitListener!");
            }
            // The context may already have been stored at 880 when this throws.
            throw new NullArgumentException();
        }
    }

    /**
     * A null callback throws NullArgumentException. Every other failure is reported through
     * callback.onError, so callers never get an exception for them.
     */
    private void runIfInitialized(final String memberId, LocationCallback callback) throws NullArgumentException {
        if (callback == null) {
            throw new NullArgumentException();
        }

        // Hard condition check
        if (AndroidKitContext.getAppContext() == null || (!initStarted && !KitState.getInstance().isProcessing())) {
            if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isErrorEnabled())
            {
                AndroidKitContext.getLogger().error("Error occurred due to invalid initialization!");
            }
            // For example, syncData before any initialize finds no app context and gets 9001.
            // After initialize, a non-init call still needs KitState to report processing.
            callback.onError(new SSError("SSMobileWalletKitErrorDomain",
                    SSErrorType.SSErrorTypeApplication,
                    "9001",
                    null, null, null, null));
            return;
        }

        // Session id and location callback are set before verification, so they hold this call's
        // values even if verification then fails.
        KitState.getInstance().setSessionId(memberId);
        KitState.getInstance().setLocationCallback(callback);

        // Payload mode verifies the session directly without the location request
        if (payloadMode) {
            // The callback also stays stored in KitState at 915.
            verifySession(memberId, callback);
        } else {
            try {
                // isGeoLocationEnabled may throw SSError, which the catch below turns into
                // callback.onError.
                if (UserDataStore.getInstance().isGeoLocationEnabled()) {
                    // Verify the session once location is ready
                    SdkServiceHelper.requestLocation(new LocationCallback() {
                        @Override
                        public void onLocationReady() {
                            // Runs when requestLocation reports success, possibly after
                            // runIfInitialized has returned. initStarted and payloadMode are read
                            // at that moment, not at the time of the call.
                            verifySession(memberId, callback);
                        }

                        @Override
                        public void onError(SSError error) {
                            // A location failure skips the session checks and goes straight to the
                            // caller's onError.
                            callback.onError(error);
                        }
                    });
                } else {
                    verifySession(memberId, callback);
                }

            } catch (SSError error) {
                callback.onError(error);
                return;
            }
        }

    }

    /**
     * Returns silently if error or listener is null. An empty message gets a default that ends
     * with the code, plus the inner message on a new line. Application errors with an Activity
     * context show dialog 1000 and reach the listener only on button click; all other
     * errors go to the listener at once.
     */
    private static void handleError(SSError error, SSMobileWalletKitListener listener)
    {
        if (error == null || listener == null) return;

        // Logged before any default message is filled in.
        SdkServiceHelper.addLog(TAG, "onError code - " + error.getCode());

        // If error message is empty, we need default message based on error code
        if (StringFormatUtil.isEmptyString(error.getMessage())) {

            // Without an app context there are no resources. A fixed built-in text is used,
            // followed by the code in brackets and, when set, a second line with the inner message
            // and a fixed suffix.
            if (AndroidKitContext.getAppContext() == null) {
                // Kit not initialized
                error.setMessage("處理中發生錯誤，請連繫客服人員。");
                error.setMessage(error.getMessage() + "[" + error.getCode() + "]");

                if (error.getInnerMessage() != null) {
                    error.setMessage(error.getMessage() + "\n- " + error.getInnerMessage() + "欄位不可為空值(Null)");
                }
            } else {
                // For example, code 9002 with inner message "memberId" becomes the text for 9002,
                // then a new line with "- memberId" and the null-parameter resource string.
                error.setMessage(SdkServiceHelper.getErrorMessageWithCode(error.getCode()));
                if (error.getInnerMessage() != null) {
                    error.setMessage(error.getMessage() + "\n- " + error.getInnerMessage() + AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_ERROR_MSG_NULL_PARAMETER));

                }
            }
        }

        if ((KitState.getInstance().getContext() instanceof Activity) && (error.getType() == SSErrorType.SSErrorTypeApplication)) {

            // Stored so alertDialogHandlerButtonDidClicked can send this error and listener on
            // when dialog 1000 is dismissed.
            getInstance().lastError = error;
            KitState.getInstance().setKitListener(listener);

            // Dialog title and button text come from built-in strings while no app context exists,
            // and from resources otherwise.
            if (AndroidKitContext.getAppContext() == null) {
                AlertDialogManager.show(KitState.getInstance().getContext(), getInstance(), AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 1000,
                        "錯誤", error.getMessage(), "OK", null);
            } else {
                AlertDialogManager.show(KitState.getInstance().getContext(), getInstance(), AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 1000,
                        AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                        error.getMessage(),
                        AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK), null);
            }

        } else {
            // Hides any loading view and dismisses the activity when the stored context is an
            // SSACSActivity with an event listener. The error is recorded before onError, so a
            // listener that calls saveMobileErrorLog from onError sees it.
            LoadingDialog.hideLoading();
            if (KitState.getInstance().getContext() instanceof SSACSActivity && KitState.getInstance().getActivityEventListener() != null) {
                KitState.getInstance().getActivityEventListener().onSSActivityDismiss();
            }
            KitState.getInstance().setLastError(error);
            listener.onError(error);
        }
    }

    private void handlePermissionResult(Intent intent) {
        // A missing "data" extra reads as 0, which matches no code below. A missing "status" reads
        // as NOT_GRANT, so it is handled as a denial.
        int permissionCode = intent.getIntExtra("data", 0);
        int status = intent.getIntExtra("status", PermissionUtil.PermissionState.NOT_GRANT.value());

        // Granted results are ignored; only denials are acted on.
        if (status != PermissionUtil.PermissionState.GRANT.value()) {
            // Code 10000 passes the denial to handleLocationPermission(false). Code 10001 only
            // writes an error log, and other codes are ignored.
            if (permissionCode == 10000) {
                SdkServiceHelper.handleLocationPermission(false);
            } else if (permissionCode == 10001) {
                Log.e("SSMobileWalletKit", "Write permission denied. Please enable Storage permission setting to allow write to storage log file.");
            }
        }
    }

    /**
     * Built when the singleton is constructed and bound to it. registerPermissionReceiver and
     * unregisterPermissionReceiver add and remove this same object.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handlePermissionResult(intent);
        }
    };
}
