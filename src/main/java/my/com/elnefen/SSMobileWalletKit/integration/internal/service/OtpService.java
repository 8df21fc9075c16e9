/*
 * Sends OTP requests to the wallet service. performOtp submits all four OtpRequest values under a
 * payload type the caller chooses, and performResendOtp sends only the PAC under the resend type.
 * Each method logs and returns early when the request fails the null check. Otherwise it copies
 * the request into an OtpDAO on a background thread, stores the payload type in the field
 * inherited from SharedModel and hands the DAO to WalletServiceHandler. Payloads go to
 * handleRequestResult, and errors, after their code is logged, go to handleErrorResult. The
 * service is a lazily created singleton.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.SharedHandler;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.OtpDAO;

import org.junit.Assert;

public class OtpService extends SharedModel {
    private static volatile OtpService instance = null;
    private static String TAG = "OtpModel";

    public OtpService() {
        // Any construction after the first fails this assertion, so obtain the service through
        // getInstance.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    /**
     * Double-checked locking on the class: the volatile field makes the unlocked check cheap, and
     * the locked recheck keeps two racing threads from both constructing, which the constructor's
     * assertion would reject.
     */
    public static final OtpService getInstance() {
        if (instance == null) {
            synchronized (OtpService.class) {
                if (instance == null)
                    instance = new OtpService();
            }
        }
        return instance;
    }

    public void performOtp(final OtpRequest request, final SSMobileWalletKitPayloadType payloadType) {
        SdkServiceHelper.addLog(TAG, "performOTP start");
        try {
            // If checkNotNull throws NullPointerException for the request, the method returns here
            // with no background work, so neither result handler runs and the caller gets no
            // callback.
            SdkServiceHelper.checkNotNull(request);
        }catch (NullPointerException e) {
            return;
        }
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                // The qualifier is needed because inside run the bare name payloadType means the
                // method parameter, which shadows the field, so this copies the caller's type into
                // the field.
                OtpService.this.payloadType = payloadType;

                OtpDAO inReq = new OtpDAO();
                inReq.setOtp(request.getOtp());
                inReq.setPac(request.getPac());
                inReq.setSecure3dRefNo(request.getSecure3dRefNo());
                inReq.setCardId(request.getCardId());

                WalletServiceHandler.getInstance().performService(OtpService.this.payloadType, inReq, new ServiceCallback() {
                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                        handleRequestResult(payloadType, payload);
                    }

                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        SdkServiceHelper.addLog(TAG, "performOTP onError code - " + error.getCode());
                        handleErrorResult(payloadType, error);
                    }
                });
            }
        });
    }

    public void performResendOtp(final OtpRequest request) {
        SdkServiceHelper.addLog(TAG, "performResendOTP start");
        try {
            SdkServiceHelper.checkNotNull(request);
        } catch (NullPointerException e) {
            return;
        }
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                // Resend always uses the fixed ResendOTP type and sends only the PAC; the
                // request's otp, secure3dRefNo and cardId are ignored.
                payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeResendOTP;
                OtpDAO inReq = new OtpDAO();
                inReq.setPac(request.getPac());

                WalletServiceHandler.getInstance().performService(payloadType, inReq, new ServiceCallback() {
                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                        handleRequestResult(payloadType, payload);
                    }

                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        SdkServiceHelper.addLog(TAG, "performResendOTP onError code - " + error.getCode());
                        handleErrorResult(payloadType, error);
                    }
                });
            }
        });
    }
}
