/*
 * Runs the wallet's payment operations: handing out a stored barcode for a card, syncing stored
 * cards with the wallet service, and making or voiding an in-app purchase. Each method that takes
 * an argument logs, rejects a null one through checkNotNull, then works on a background thread
 * where it first sets the payloadType field inherited from SharedModel. The barcode lookup works
 * only against UserDataStore and never calls the service, while the other three build a DAO and
 * pass it to WalletServiceHandler. Outcomes end in handleRequestResult with a payload or
 * handleErrorResult with an SSError, both of which only defer to SharedModel.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import java.util.List;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.SharedHandler;
import my.com.elnefen.SSMobileUtilEngine.common.DateUtil;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.BarcodeDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.CardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.InAppPurchaseDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.SyncDataDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.VoidInAppPurchaseDAO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSInAppPurchaseVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSVoidInAppPurchaseVO;

import org.junit.Assert;

public class PaymentService extends SharedModel {
    /**
     * Volatile so the unlocked first check in getInstance cannot see a half-built service
     * published by another thread; the locked recheck then ensures a single construction.
     */
    private static volatile PaymentService instance = null;
    private static String TAG = "PaymentModel";

    public PaymentService() {
        // This assertion allows at most one construction, so obtain the service through
        // getInstance.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    public static final PaymentService getInstance() {
        if (instance == null) {
            synchronized (PaymentService.class) {
                if (instance == null)
                    instance = new PaymentService();
            }
        }
        return instance;
    }

    public void requestBarcodeData(final SSCardVO card) {
        SdkServiceHelper.addLog(TAG, "performRequestBarcodeData start");
        try {
            // A null card makes checkNotNull throw NullPointerException, and the method then
            // returns with no background work and no result or error reported.
            SdkServiceHelper.checkNotNull(card);
        } catch (NullPointerException e) {
            return;
        }
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                // No service request is made here, and both the barcode and any error are reported
                // under the Unknown payload type.
                payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeUnknown;
                SSError error;

                try {
                    CardDAO dao = UserDataStore.getInstance().getCard(card.getCardId());
                    if (dao != null) {
                        // A card still pending activation gives error 9202; any other status, an
                        // empty one included, moves on to its barcode list.
                        if (!StringFormatUtil.isEmptyString(dao.getStatus()) && dao.getStatus().equals("PENDING_ACTIVATION")) {
                            error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9202", null, null, null, null);
                        }
                        else {
                            List<BarcodeDAO> barcodeList = dao.getBarcodeList();
                            if (barcodeList != null && barcodeList.size() > 0) {
                                // Takes the first barcode that has a value and no used date. For a
                                // list of A (used), B (unused), C (unused), B is returned and C
                                // stays for the next call; barcodes with an empty value are
                                // skipped even when unused.
                                for (BarcodeDAO unusedBarcode : barcodeList) {
                                    if ((StringFormatUtil.isEmptyString(unusedBarcode.getUsedDate())) && (!StringFormatUtil.isEmptyString(unusedBarcode.getBarcode()))) {
                                        // The barcode is marked used with the current time and
                                        // location before the card is saved, so once the save
                                        // succeeds the same barcode is not handed out again.
                                        unusedBarcode.setUsedDate(String.valueOf(DateUtil.todayDatetime()));
                                        unusedBarcode.setLongitude(SdkServiceHelper.getLocationHandler().getLongitude());
                                        unusedBarcode.setLatitude(SdkServiceHelper.getLocationHandler().getLatitude());

                                        // Saving comes before the result is reported; if saveCard
                                        // throws SSError, the catch below reports that error and
                                        // the barcode is never handed out.
                                        UserDataStore.getInstance().saveCard(dao);

                                        handleRequestResult(payloadType, unusedBarcode.getBarcode());

                                        // The stored card has changed, so the kit listener is told
                                        // to sync; the return keeps the error path below from
                                        // running.
                                        KitState.getInstance().getKitListener().SSMobileWalletKitShouldSyncData();
                                        return;
                                    }
                                }
                            }
                            // Reached when the list is null, empty or holds no usable barcode:
                            // business error 9300.
                            error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeBusiness, "9300", null, null, null, null);
                        }
                    }
                    else {
                        // No stored card matches the id: application error 9200.
                        error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9200", null, null, null, null);
                    }
                } catch (SSError ex) {
                    error = ex;
                    SdkServiceHelper.addLog(TAG, "performRequestBarcodeData catch errorCode - " + error.getCode());
                }

                // Only failure paths arrive here, as the success path returns inside the loop, and
                // every branch above assigns error before this point.
                SdkServiceHelper.addLog(TAG, "performRequestBarcodeData onError code - " + error.getCode());
                handleErrorResult(payloadType, error);
            }
        });
    }

    public void syncData() {
        SdkServiceHelper.addLog(TAG, "performSyncData start");
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                PaymentService.this.payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeSyncData;

                List<CardDAO> cardList;
                try {
                    // Reads every stored card; a store failure is reported under the SyncData type
                    // and ends the sync without calling the service.
                    cardList = UserDataStore.getInstance().getCards();
                } catch (SSError error) {
                    SdkServiceHelper.addLog(TAG, "performSyncData catch errorCode - " + error.getCode());
                    handleErrorResult(payloadType, error);
                    return;
                }

                String lastSyncDateTime;
                try {
                    // The last sync time is read after the cards, and either read failing stops
                    // the sync, so the service is called only when both reads succeed.
                    lastSyncDateTime = UserDataStore.getInstance().getLastSyncDateTime();
                } catch (SSError error) {
                    SdkServiceHelper.addLog(TAG, "performSyncData catch errorCode - " + error.getCode());
                    handleErrorResult(payloadType, error);
                    return;
                }

                SyncDataDAO dao = new SyncDataDAO();

                dao.setCardList(cardList);
                dao.setLastSyncDateTime(lastSyncDateTime);

                // Cards and last sync time go out together in one SyncDataDAO; the payload goes to
                // handleRequestResult and errors, after logging, to handleErrorResult.
                WalletServiceHandler.getInstance().performService(payloadType, dao, new ServiceCallback() {
                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                        handleRequestResult(payloadType, payload);
                    }

                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        SdkServiceHelper.addLog(TAG, "performSyncData onError code - " + error.getCode());
                        handleErrorResult(payloadType, error);
                    }
                });
            }
        });
    }

    public void performInAppPurchase(final SSInAppPurchaseVO purchase) {
        SdkServiceHelper.addLog(TAG, "performInAppPurchase start");
        try {
            SdkServiceHelper.checkNotNull(purchase);
        } catch (NullPointerException e) {
            return;
        }
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                PaymentService.this.payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInAppPurchase;

                // Null means the card checks passed; any check failure or store error sets it, and
                // the purchase is then not sent.
                SSError error = null;
                try {
                    CardDAO card = UserDataStore.getInstance().getCard(purchase.getCardId());
                    // An active card only clears the checks here: PENDING_ACTIVATION gives 9202, a
                    // missing card 9200, and any other status, empty included, lets the purchase
                    // go ahead.
                    if (card != null) {
                        if (!StringFormatUtil.isEmptyString(card.getStatus())
                                && (card.getStatus().equals("PENDING_ACTIVATION"))) {
                            error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9202", null, null, null, null);
                        }
                    }
                    else {
                        error = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9200", null, null, null, null);
                    }
                } catch (SSError ex) {
                    error = ex;
                    SdkServiceHelper.addLog(TAG, "performRequestBarcodeData catch errorCode - " + error.getCode());
                }

                if(error != null) {
                    SdkServiceHelper.addLog(TAG, "performRequestBarcodeData onError code - " + error.getCode());
                    handleErrorResult(payloadType, error);
                } else {
                    InAppPurchaseDAO dao = new InAppPurchaseDAO();

                    dao.setCardId(purchase.getCardId());

                    // Latitude and longitude are read from the location handler at send time, not
                    // taken from the purchase.
                    dao.setLatitude(SdkServiceHelper.getLocationHandler().getLatitude());
                    dao.setLongitude(SdkServiceHelper.getLocationHandler().getLongitude());

                    // From here the purchase's amount, charge type, mid, tid, EPP flag and tenure,
                    // wallet id and access token are copied as given, with no checks in this
                    // method.
                    dao.setAmount(purchase.getAmount());
                    dao.setChargeType(purchase.getChargeType());

                    dao.setMid(purchase.getMid());
                    dao.setTid(purchase.getTid());

                    // Instrument and method types are fixed for every purchase, as credit card and
                    // in-app, and are sent as the integers toInteger gives for them.
                    dao.setPaymentInstrumentType(InAppPurchaseDAO.SSMobileWalletKitPaymentInstrumentType.toInteger(InAppPurchaseDAO.SSMobileWalletKitPaymentInstrumentType.SSMobileWalletKitPaymentInstrumentTypeCreditCard));
                    dao.setPaymentMethodType(InAppPurchaseDAO.SSMobileWalletKitPaymentMethodType.toInteger(InAppPurchaseDAO.SSMobileWalletKitPaymentMethodType.SSMobileWalletKitPaymentMethodTypeInApp));

                    dao.setEpp(purchase.isEpp());
                    dao.setEppTenure(purchase.getEppTenure());

                    dao.setWalletId(purchase.getWalletId());

                    dao.setAccessToken(purchase.getAccessToken());

                    WalletServiceHandler.getInstance().performService(payloadType, dao, new ServiceCallback() {
                        @Override
                        public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                            handleRequestResult(payloadType, payload);
                        }

                        @Override
                        public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                        }

                        @Override
                        public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                            SdkServiceHelper.addLog(TAG, "performInAppPurchase onError code - " + error.getCode());
                            handleErrorResult(payloadType, error);
                        }
                    });
                }
            }
        });
    }

    public void performVoidInAppPurchase(final SSVoidInAppPurchaseVO purchase)   {
        SdkServiceHelper.addLog(TAG, "performVoidInAppPurchase start");
        try {
            SdkServiceHelper.checkNotNull(purchase);
        } catch (NullPointerException e) {
            return;
        }
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                // Voiding does no card lookup or local check; the DAO holds the current location
                // plus the purchase's mid, tid, transaction id and access token.
                payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeVoidInAppPurchase;

                VoidInAppPurchaseDAO dao = new VoidInAppPurchaseDAO();
                dao.setLatitude(SdkServiceHelper.getLocationHandler().getLatitude());
                dao.setLongitude(SdkServiceHelper.getLocationHandler().getLongitude());

                dao.setMid(purchase.getMid());
                dao.setTid(purchase.getTid());

                dao.setTransactionId(purchase.getTransactionId());
                dao.setAccessToken(purchase.getAccessToken());

                WalletServiceHandler.getInstance().performService(payloadType, dao, new ServiceCallback() {
                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                        handleRequestResult(payloadType, payload);
                    }

                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        SdkServiceHelper.addLog(TAG, "performVoidInAppPurchase onError code - " + error.getCode());
                        handleErrorResult(payloadType, error);
                    }
                });
            }
        });
    }

    /**
     * Both overrides only pass through to SharedModel, so how results are delivered is decided
     * there.
     */
    @Override
    protected void handleRequestResult(SSMobileWalletKitPayloadType payloadType, String payload) {
        super.handleRequestResult(payloadType, payload);
    }

    @Override
    protected void handleErrorResult(SSMobileWalletKitPayloadType payloadType, SSError error) {
        super.handleErrorResult(payloadType, error);
    }
}
