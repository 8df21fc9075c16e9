/*
 * Sends signed wallet payloads to the server and routes each reply to the host app and the kit's
 * screens. processPayload clears the previous init and purchase objects and posts the payload from
 * a background thread. It then turns the DAO returned for each payload type into a VO, saving
 * cards or the sync time locally where the type needs it. The 3-D Secure fields (pac, ACS URL and
 * query, term URL, reference number) are written on that background thread before
 * handleResponseResult posts to the UI thread, which reads them to build intents, notifies the kit
 * listener and then clears all of them except pac. Errors go through handleErrorResult, which
 * sends business errors from the bind, OTP, resend and charge-status flows to the active screen
 * and leaves the rest to SharedModel.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.SharedHandler;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.BindCardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.CardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.ChargeAppStatusDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.InAppPurchaseDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.InitDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.OtpDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.RemoveCardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.SyncDataDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.VoidInAppPurchaseDAO;
import my.com.elnefen.SSMobileWalletKit.ui.SSACSActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSOTPActivity;
import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSChargeAppStatusVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSInAppPurchaseVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSInitVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSResponseVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSSyncDataVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSVoidInAppPurchaseVO;

import org.junit.Assert;

public class PayloadProcessor extends SharedModel implements AlertDialogHandler {

    private static String TAG = "ProcessPayloadModel";

    /**
     * volatile so that a thread seeing a non-null value in getInstance's unlocked check also sees
     * the fully built object, which double-checked locking depends on.
     */
    private static volatile PayloadProcessor instance = null;
    /**
     * Pac from the last bind, activate or resend-OTP reply. Unlike the ACS fields it is not
     * cleared by handleResponseResult, so BindCard and ResendOTP intents can carry it. It is reset
     * only after an OTP reply succeeds.
     */
    private String pac = null;
    /**
     * ACS state set by bind, activate and in-app purchase replies. handleResponseResult reads
     * these four fields on the UI thread while building ACS intents and then nulls them, so each
     * reply's values serve one response.
     */
    private String acsUrl = null;
    private String acsQuery = null;
    private String termUrl = null;
    private String threeDReferenceNo = null;

    /**
     * Kept as a field rather than a local because the geofence alert can finish the init reply
     * later, through alertDialogHandlerButtonDidClicked.
     */
    private SSInitVO initVo = null;
    /**
     * Read on the UI thread for the card id put on the ACS intent, so it must be set before
     * handleResponseResult runs for an in-app purchase.
     */
    private SSInAppPurchaseVO inAppPurchaseVo = null;

    /**** BEGIN singleton *********/

    public PayloadProcessor() {
        super();
        // Fails once an instance exists, so obtain the object only through getInstance.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    /**
     * Creates the single instance lazily. The outer check skips locking once the instance exists.
     * The inner check under the class lock stops two threads that both saw null from both running
     * the constructor, whose assertion would fail for the second one.
     */
    public final static PayloadProcessor getInstance() {
        if ( PayloadProcessor.instance == null ) {
            synchronized (PayloadProcessor.class) {
                if ( PayloadProcessor.instance == null ) {
                    PayloadProcessor.instance = new PayloadProcessor();
                }
            }
        }

        return PayloadProcessor.instance;
    }

    /**** END singleton *********/

    public void processPayload (final String payload, final byte[] payloadSignatureBinaryDataEncrypted) {
        // Returns at once; the service call and all reply handling run later, and the outcome
        // reaches callers only through handleResponseResult or handleErrorResult. Payload types
        // not matched in the switch produce no callback at all.
        SdkServiceHelper.addLog(TAG, "performProcessPayload start");

        // Clear the initVo
        this.initVo = null;
        // Both objects are reset before the call so that nothing from an earlier payload is reused
        // by this run's dialog or ACS launch.
        this.inAppPurchaseVo = null;

        // Network work stays off the caller's thread; handleResponseResult posts its own work back
        // to the UI thread.
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                WalletServiceHandler.getInstance().performPostService(payload, payloadSignatureBinaryDataEncrypted, new ServiceCallback() {
                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object object) {
                        // Stored in the field inherited from SharedModel before any branch runs,
                        // so later handlers such as the RemoveCard error path can read it.
                        PayloadProcessor.this.payloadType = payloadType;

                        switch (payloadType) {
                            case SSMobileWalletKitPayloadTypeInit:
                                // Each case casts the reply to the DAO class for its payload type,
                                // relying on the service callback to keep that pairing.
                                InitDAO initDao = (InitDAO)object;

                                try {
                                    // Any SSError thrown in this block skips the location request
                                    // and goes to handleErrorResult in the outer catch.
                                    UserDataStore.getInstance().applyParameters(initDao.getParameterList());
                                    
                                    // Update Locale
                                    CardScanManager.getInstance().applyLocale(KitState.getInstance().getContext());
                                    // The locale is applied to both the kit's current context and
                                    // the application context.
                                    CardScanManager.getInstance().applyLocale(AndroidKitContext.getAppContext());
                                    
                                    initVo = new SSInitVO();
                                    initVo.setPayloadType(payloadType);
                                    initVo.setMemberId(initDao.getMemberId());

                                    // Get user's geo location to perform validation against the server defined geofence
                                    SdkServiceHelper.requestLocation(new LocationCallback() {
                                        @Override
                                        public void onLocationReady() {
                                            // When location ready, update the status and give callback to respond user
                                            KitState.getInstance().setProcessing (true);
                                            // Init succeeds only after the location callback.
                                            // handleResponseResult has no Init case, so this only
                                            // reaches the kit listener and clears the ACS fields.
                                            handleResponseResult(payloadType, initVo);
                                        }

                                        @Override
                                        public void onError(SSError error) {
                                            if (AndroidKitContext.getLogger().isDebugEnabled()) {
                                                AndroidKitContext.getLogger().debug("Error location validation");
                                            }
                                            
                                            try {
                                                // Reset user's data if geocoding is on
                                                if (UserDataStore.getInstance().isGeoLocationEnabled()) {
                                                    UserDataStore.getInstance().clearUserData();
                                                    // A location failure with geolocation enabled ends
                                                    // init as an error, after the stored user data is
                                                    // cleared.
                                                    handleErrorResult(payloadType, error);

                                                } else {
                                                    // Show an alertview to notify user that geofence validation failed                                                  
                                                    KitState.getInstance().setProcessing(true);
                                                    // Id 1001 is the value
                                                    // alertDialogHandlerButtonDidClicked matches to send
                                                    // initVo once the user taps OK, so the two must stay
                                                    // equal. With geolocation disabled, init therefore
                                                    // still succeeds after the alert.
                                                    AlertDialogManager.show(KitState.getInstance().getContext(),
                                                            PayloadProcessor.this,
                                                            AlertDialogManager.AlertType.AlertDialogTypeSingleAction,
                                                            1001,
                                                            error.getTitle(),
                                                            error.getMessage(),
                                                            AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                                                            null);
                                                }
                                            } catch (SSError ssError) {
                                                // An SSError from the geolocation check or the
                                                // clearing step reports the init error, and no
                                                // dialog is shown.
                                                handleErrorResult(payloadType, ssError);
                                            }
                                        }
                                    });

                                } catch (SSError ssError) {
                                    handleErrorResult(payloadType, ssError);

                                }

                                break;

                            case SSMobileWalletKitPayloadTypeBindCard:
                            // BindCard and ActivateCard are parsed the same way. They differ only
                            // in handleResponseResult, where BindCard notifies the current screen
                            // and ActivateCard starts a new activity.
                            case SSMobileWalletKitPayloadTypeActivateCard: {
                                BindCardDAO bindCardDao = (BindCardDAO)object;

                                // The reply is rejected only when pac, ACS URL and 3-D Secure
                                // reference are all empty; any one of them is enough to continue.
                                // For example, a pac with no ACS URL leads ActivateCard to the OTP
                                // screen.
                                if (StringFormatUtil.isEmptyString(bindCardDao.getPac()) &&
                                        StringFormatUtil.isEmptyString(bindCardDao.getAcsUrl()) && StringFormatUtil.isEmptyString(bindCardDao.getSecure3dRefNo())) {
                                    SSError ssError = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9996", null, null, null, null);
                                    handleErrorResult(payloadType, ssError);

                                } else {
                                    SSBindCardVO bindCardVo = new SSBindCardVO();
                                    bindCardVo.setPayloadType(payloadType);
                                    bindCardVo.setMemberId(bindCardDao.getMemberId());
                                    bindCardVo.setPac(bindCardDao.getPac());
                                    bindCardVo.setSecure3dRefNo(bindCardDao.getSecure3dRefNo());
                                    bindCardVo.setAcsUrl(bindCardDao.getAcsUrl());

                                    String acsQuery = null;
                                    try {
                                        // The query is null when any of the four form fields is
                                        // missing or encoding fails; the reply still proceeds with
                                        // the ACS URL alone.
                                        acsQuery = buildAcsQuery(bindCardDao.getTermUrl(), bindCardDao.getPaReq(), bindCardDao.getMd(), bindCardDao.getProgressPage());
                                    } catch (UnsupportedEncodingException e) {
                                    }

                                    bindCardVo.setAcsQuery(acsQuery);

                                    // The fields are copied before handleResponseResult because
                                    // its UI-thread runnable reads these fields, not the VO.
                                    pac = bindCardDao.getPac();

                                    acsUrl = bindCardVo.getAcsUrl();
                                    // Qualified with PayloadProcessor.this because the local
                                    // acsQuery declared above shadows the field.
                                    PayloadProcessor.this.acsQuery = bindCardVo.getAcsQuery();
                                    PayloadProcessor.this.termUrl = bindCardDao.getTermUrl();
                                    threeDReferenceNo = bindCardVo.getSecure3dRefNo();

                                    handleResponseResult(payloadType, bindCardVo);
                                }

                                break;
                            }

                            case SSMobileWalletKitPayloadTypeOTP: {
                                OtpDAO otpDao = (OtpDAO)object;
                                CardDAO cardEntity = otpDao.getCard();

                                // An OTP reply must carry a card with at least one barcode. A null
                                // card, a null list and an empty list all give the same
                                // application error.
                                if (cardEntity == null || cardEntity.getBarcodeList() == null ||
                                        cardEntity.getBarcodeList().size() == 0) {

                                    SSError ssError = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9996", null, null, null, null);
                                    handleErrorResult(payloadType, ssError);

                                } else {
                                    SSCardVO cardVo = new SSCardVO();

                                    cardVo.setCardId(cardEntity.getCardId());
                                    cardVo.setIssuerName(cardEntity.getIssuerName());
                                    cardVo.setMaskedPAN(cardEntity.getMaskedPan());
                                    cardVo.setExpiryDate(cardEntity.getExpiryDate()); 
                                    cardVo.setStatus(cardEntity.getStatus());

                                    SSBindCardVO bindCardVo = new SSBindCardVO();
                                    bindCardVo.setPayloadType(payloadType);
                                    bindCardVo.setMemberId(otpDao.getMemberId());
                                    bindCardVo.setCard(cardVo);

                                    // Save the card details
                                    try {
                                        // The card is saved locally before the success callback.
                                        // If saving fails, the error is reported and return leaves
                                        // onResponse, so no response is sent.
                                        UserDataStore.getInstance().saveCardForMember(otpDao.getMemberId(), cardEntity);
                                    } catch (SSError ssError) {
                                        handleErrorResult(payloadType, ssError);
                                        return;
                                    }

                                    handleResponseResult(payloadType, bindCardVo);
                                    // Clear the pac
                                    pac = null;
                                }

                                break;
                            }

                            case SSMobileWalletKitPayloadTypeResendOTP: {
                                OtpDAO otpDao = (OtpDAO)object;

                                // A resend needs a new pac, which replaces the stored one so the
                                // intent built in handleResponseResult carries it.
                                if (StringFormatUtil.isEmptyString(otpDao.getPac())) {
                                    SSError ssError = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9996", null, null, null, null);
                                    handleErrorResult(payloadType, ssError);

                                } else {
                                    SSBindCardVO bindCardVo = new SSBindCardVO();
                                    bindCardVo.setPayloadType(payloadType);
                                    bindCardVo.setMemberId(otpDao.getMemberId());
                                    bindCardVo.setPac(otpDao.getPac());
                                    pac = otpDao.getPac();

                                    handleResponseResult(payloadType, bindCardVo);
                                }

                                break;
                            }

                            case SSMobileWalletKitPayloadTypeInAppPurchase:
                                // Purchases are not checked here. An empty ACS URL means
                                // handleResponseResult opens no ACS screen and only the kit
                                // listener is told.
                                InAppPurchaseDAO inAppPurchaseDao = (InAppPurchaseDAO)object;

                                // Convert DAO to VO
                                inAppPurchaseVo = new SSInAppPurchaseVO();
                                inAppPurchaseVo.setPayloadType(payloadType);
                                inAppPurchaseVo.setMemberId(inAppPurchaseDao.getMemberId());
                                inAppPurchaseVo.setCardId(inAppPurchaseDao.getCardId());
                                inAppPurchaseVo.setTransactionId(inAppPurchaseDao.getTransactionId());
                                inAppPurchaseVo.setApprovalCode(inAppPurchaseDao.getApprovalCode());
                                inAppPurchaseVo.setRedemptionPaidAmount(inAppPurchaseDao.getRedemptionPaidAmount());
                                inAppPurchaseVo.setRedemptionAmount(inAppPurchaseDao.getRedemptionAmount());
                                inAppPurchaseVo.setRedemptionPoints(inAppPurchaseDao.getRedemptionPoints());
                                inAppPurchaseVo.setSecure3dRefNo(inAppPurchaseDao.getSecure3dRefNo());
                                inAppPurchaseVo.setAcsUrl(inAppPurchaseDao.getAcsUrl());
                                inAppPurchaseVo.setDownPaymentAmount(inAppPurchaseDao.getDownPaymentAmount());
                                inAppPurchaseVo.setMonthlyTrxAmount(inAppPurchaseDao.getMonthlyTrxAmount());
                                inAppPurchaseVo.setWalletId(inAppPurchaseDao.getWalletId());

                                String acsQuery = null;
                                try {
                                    acsQuery = buildAcsQuery(inAppPurchaseDao.getTermUrl(), inAppPurchaseDao.getPaReq(), inAppPurchaseDao.getMd(), inAppPurchaseDao.getProgressPage());
                                } catch (UnsupportedEncodingException e) {
                                }
                                inAppPurchaseVo.setAcsQuery(acsQuery);

                                acsUrl = inAppPurchaseVo.getAcsUrl();
                                PayloadProcessor.this.acsQuery = inAppPurchaseVo.getAcsQuery();
                                PayloadProcessor.this.termUrl = inAppPurchaseDao.getTermUrl();
                                threeDReferenceNo = inAppPurchaseVo.getSecure3dRefNo();

                                handleResponseResult(payloadType, inAppPurchaseVo);
                                break;

                            case SSMobileWalletKitPayloadTypeRemoveCard: {
                                RemoveCardDAO removeCardDAO = (RemoveCardDAO)object;
                                try {
                                    // The card is removed locally first; a failure reports the
                                    // error and skips the success callback.
                                    UserDataStore.getInstance().removeCard(removeCardDAO.getCardId());
                                } catch (SSError ssError) {
                                    handleErrorResult(PayloadProcessor.this.payloadType, ssError);
                                    return;
                                }

                                SSBindCardVO bindCardVo = new SSBindCardVO();
                                bindCardVo.setPayloadType(payloadType);
                                bindCardVo.setMemberId(removeCardDAO.getMemberId());
                                SSCardVO cardVo = new SSCardVO();
                                cardVo.setCardId(removeCardDAO.getCardId());
                                bindCardVo.setCard(cardVo);

                                handleResponseResult(payloadType, bindCardVo);

                                break;
                            }

                            case SSMobileWalletKitPayloadTypeVoidInAppPurchase:
                                // Void and charge-status replies need no local storage and map
                                // straight to VOs.
                                VoidInAppPurchaseDAO voidInAppPurchaseDao = (VoidInAppPurchaseDAO)object;

                                SSVoidInAppPurchaseVO voidInAppPurchaseVo = new SSVoidInAppPurchaseVO();
                                voidInAppPurchaseVo.setPayloadType(payloadType);
                                voidInAppPurchaseVo.setMemberId(voidInAppPurchaseDao.getMemberId());
                                voidInAppPurchaseVo.setTransactionId(voidInAppPurchaseDao.getTransactionId());

                                handleResponseResult(payloadType, voidInAppPurchaseVo);
                                break;

                            case SSMobileWalletKitPayloadTypeChargeAppStatus:
                                ChargeAppStatusDAO chargeAppStatusDao = (ChargeAppStatusDAO)object;

                                SSChargeAppStatusVO chargeAppStatusVo = new SSChargeAppStatusVO();
                                chargeAppStatusVo.setPayloadType(payloadType);
                                chargeAppStatusVo.setMemberId(chargeAppStatusDao.getMemberId());
                                chargeAppStatusVo.setCardId(chargeAppStatusDao.getCardId());
                                chargeAppStatusVo.setTransactionId(chargeAppStatusDao.getTransactionId());
                                chargeAppStatusVo.setApprovalCode(chargeAppStatusDao.getApprovalCode());

                                handleResponseResult(payloadType, chargeAppStatusVo);
                                break;

                            case SSMobileWalletKitPayloadTypeSyncData: {
                                SyncDataDAO syncDataDao = (SyncDataDAO)object;

                                ArrayList<SSCardVO> cardVoList = null;
                                // A null card list gives a VO with a null list, and an empty list
                                // gives an empty one; saveCards below receives the DAO list as it
                                // is.
                                if (syncDataDao.getCardList() != null) {
                                    cardVoList = new ArrayList<SSCardVO>();
                                    for (CardDAO cardEntity : syncDataDao.getCardList()) {
                                        SSCardVO cardVo = new SSCardVO();
                                        cardVo.setCardId(cardEntity.getCardId());
                                        cardVo.setMaskedPAN(cardEntity.getMaskedPan());
                                        cardVo.setIssuerName(cardEntity.getIssuerName());
                                        cardVo.setExpiryDate(cardEntity.getExpiryDate());
                                        cardVo.setStatus(cardEntity.getStatus());
                                        cardVo.setvToken(cardEntity.getvToken());
                                        cardVo.setCobrandCCInfo(cardEntity.getCobrandCCInfo());
                                        cardVo.setIsInvVhcMember(cardEntity.getIsInvVhcMember());
                                        cardVoList.add(cardVo);
                                    }
                                }

                                SSSyncDataVO syncDataVo = new SSSyncDataVO();
                                syncDataVo.setPayloadType(payloadType);
                                syncDataVo.setMemberId(syncDataDao.getMemberId());
                                syncDataVo.setLastSyncDateTime(syncDataDao.getLastSyncDateTime());
                                syncDataVo.setCardList(cardVoList);

                                // Save the cards
                                try {
                                    // Cards are saved before the sync time, so a failed card save
                                    // leaves the stored sync time unchanged. Each failure ends the
                                    // case with an error and no response.
                                    UserDataStore.getInstance().saveCards(syncDataDao.getCardList());
                                } catch (SSError ssError) {
                                    handleErrorResult(payloadType, ssError);
                                    return;
                                }

                                // Update Last sync time
                                try {
                                    UserDataStore.getInstance().setLastSyncDateTime(syncDataDao.getLastSyncDateTime());
                                } catch (SSError ssError) {
                                    handleErrorResult(payloadType, ssError);
                                    return;
                                }

                                handleResponseResult(payloadType, syncDataVo);
                                break;
                            }

                            default:
                                break;
                        }
                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        // Service-level failures for every type take the same error path as the
                        // parsing failures above.
                        PayloadProcessor.this.payloadType = payloadType;

                        handleErrorResult(payloadType, error);
                    }

                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType type, String payload) { }
                });
            }
        });
    }


    // Geofence alert closed: complete the init response
    @Override
    public void alertDialogHandlerButtonDidClicked(int buttonIndex, int dialogId) {
        // Only the geofence alert uses id 1001; its button completes init with the stored initVo
        // and buttonIndex is ignored. Alerts with any other id go to SharedModel's handler.
        if (dialogId == 1001) {
            handleResponseResult(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInit, initVo);
        } else {
            super.alertDialogHandlerButtonDidClicked(buttonIndex, dialogId);
        }
    }

    /**
     * Posts to the UI thread, and the switch reads the processor's fields when it runs, not when
     * it is posted. Every type ends with onResponseCompletion and then the ACS fields are cleared,
     * so each set of values serves a single reply. pac is left in place.
     */
    @Override
    protected void handleResponseResult (final SSMobileWalletKitPayloadType type, final SSResponseVO response) {

        SharedHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case SSMobileWalletKitPayloadTypeBindCard:
                    case SSMobileWalletKitPayloadTypeResendOTP: {
                        Intent intent = new Intent();

                        // BindCard and ResendOTP share this intent, but only BindCard adds ACS
                        // data and marks OTP as the next step. The intent goes to the current
                        // screen's listener and is not started as an activity.
                        intent.putExtra("BIND_CARD_INTENT_PAC", pac);                        

                        if (type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard) {
                            intent.putExtra("BIND_CARD_INTENT_ACS_URL", acsUrl);
                            intent.putExtra("BIND_CARD_INTENT_ACS_QUERY", acsQuery);
                            intent.putExtra("BIND_CARD_INTENT_ACS_TERM_URL", termUrl);                            
                            intent.putExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO", threeDReferenceNo);                            
                            intent.putExtra("BIND_CARD_INTENT_CURRENT_TYPE", SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP);
                        }

                        if (KitState.getInstance().getActivityEventListener() != null) {
                            KitState.getInstance().getActivityEventListener().onSSActivityResult(type, intent);
                        }

                        break;
                    }

                    case SSMobileWalletKitPayloadTypeActivateCard: {
                        SSBindCardVO bindCardVo = (SSBindCardVO)response;

                        // A null VO starts no activity, but the kit listener below is still
                        // called.
                        if (bindCardVo != null) {

                            Intent intent;
                            // Which screen opens depends on what the server sent. A non-empty ACS
                            // URL opens the ACS screen with the stored 3-D Secure fields;
                            // otherwise the OTP screen opens with the pac from the VO.
                            if (!StringFormatUtil.isEmptyString(acsUrl)) {
                                // ACS active card mode
                                intent = new Intent(KitState.getInstance().getDesign().getParentActivity(), SSACSActivity.class);
                                intent.putExtra("BIND_CARD_INTENT_ACS_URL", acsUrl);
                                intent.putExtra("BIND_CARD_INTENT_ACS_QUERY", acsQuery);
                                intent.putExtra("BIND_CARD_INTENT_ACS_TERM_URL", termUrl);                                
                                intent.putExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO", threeDReferenceNo);
                                intent.putExtra("BIND_CARD_INTENT_CURRENT_TYPE", SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP);

                            } else {
                                // OTP mode
                                intent = new Intent(KitState.getInstance().getDesign().getParentActivity(), SSOTPActivity.class);
                                intent.putExtra("BIND_CARD_INTENT_PAC", bindCardVo.getPac());
                            }

                            // Started from the host's parent activity, taken from the kit design.
                            KitState.getInstance().getDesign().getParentActivity().startActivity(intent);
                        }

                        break;
                    }

                    case SSMobileWalletKitPayloadTypeOTP:
                    case SSMobileWalletKitPayloadTypeChargeAppStatus: {
                        // OTP and charge-status results pass a null intent, so the listener learns
                        // only the type.
                        if (KitState.getInstance().getActivityEventListener() != null) {
                            KitState.getInstance().getActivityEventListener().onSSActivityResult(type, null);
                        }

                        break;
                    }

                    case SSMobileWalletKitPayloadTypeInAppPurchase: {
                        // Without an ACS URL the purchase needs no further screen. With one, the
                        // ACS screen receives ChargeAppStatus as the next step and the card id
                        // from inAppPurchaseVo.
                        if (!StringFormatUtil.isEmptyString(acsUrl)) {
                            Intent intent = new Intent(KitState.getInstance().getDesign().getParentActivity(), SSACSActivity.class);

                            intent.putExtra("BIND_CARD_INTENT_ACS_URL", acsUrl);
                            intent.putExtra("BIND_CARD_INTENT_ACS_QUERY", acsQuery);
                            intent.putExtra("BIND_CARD_INTENT_ACS_TERM_URL", termUrl);                            
                            intent.putExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO", threeDReferenceNo);                            
                            intent.putExtra("BIND_CARD_INTENT_CURRENT_TYPE", SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus);
                            intent.putExtra("CHARGE_APP_INTENT_CARD_ID", inAppPurchaseVo.getCardId());

                            KitState.getInstance().getDesign().getParentActivity().startActivity(intent);
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Called for every payload type after the type-specific step, so the host app gets
                // the VO even when a screen was also notified or started.
                KitState.getInstance().getKitListener().onResponseCompletion(response);

                // No more ACS url
                acsUrl = null;
                acsQuery = null;
                termUrl = null;
                threeDReferenceNo = null;
            }
        });
    }

    @Override
    protected void handleErrorResult (final SSMobileWalletKitPayloadType type, final SSError error) {
        // The type is recorded first; a null error is then dropped without any callback.
        PayloadProcessor.this.payloadType = type;

        if (error != null) {
            SdkServiceHelper.addLog(TAG, "postProcessServiceError (" + type.name() + ") errorCode - " + error.getCode());

            // Only business errors from the bind, OTP, resend and charge-status flows go to the
            // active screen. ActivateCard and InAppPurchase business errors, and every
            // non-business error, go to SharedModel. For example, a business error on BindCard
            // calls onSSActivityError, while any other error on BindCard goes to super.
            if (error.getType() == SSErrorType.SSErrorTypeBusiness &&
                    (type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard ||
                            type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP ||
                            type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeResendOTP ||
                            type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus)) {

                // The error is stored before the UI post, so it is kept even when no activity
                // listener is registered.
                KitState.getInstance().setLastError(error);

                SharedHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Call activity's error handler
                        if (KitState.getInstance().getActivityEventListener() != null) {
                            KitState.getInstance().getActivityEventListener().onSSActivityError (type, error);
                        }
                    }
                });

            } else {
                // Call API error handler or show alertview depends on the error
                super.handleErrorResult (type, error);
            }
        }
    }

    /**
     * Example: md "a b&c" becomes "MD=a+b%26c", because URLEncoder turns spaces into + and escapes
     * &. The pairs keep the order TermUrl, PaReq, MD, progressPage.
     */
    private String buildAcsQuery(String termUrl, String paReq, String md, String progressPage) throws UnsupportedEncodingException {
        // URL-encoded form body for the ACS page; null unless every field is present
        if (!StringFormatUtil.isEmptyString(termUrl) && !StringFormatUtil.isEmptyString(paReq)
                && !StringFormatUtil.isEmptyString(md) && !StringFormatUtil.isEmptyString(progressPage)) {
            return String.format("%s=%s&%s=%s&%s=%s&%s=%s", "TermUrl", URLEncoder.encode(termUrl, "UTF-8"),
                    "PaReq", URLEncoder.encode(paReq, "UTF-8"),
                    "MD", URLEncoder.encode(md, "UTF-8"),
                    "progressPage", URLEncoder.encode(progressPage, "UTF-8"));
        }

        // Callers set this null as the ACS query; an encoding exception also leaves their query
        // null through their empty catch.
        return null;
    }
}
