/*
 * Sends a single error report to the wallet service, made of the code of the last error KitState
 * holds, an encrypted device log and the session id as member id, under the application key the
 * caller passes. sendErrorLog builds and sends this on a background thread. The service's payload
 * goes to handleRequestResult and its errors to handleErrorResult, both of which only defer to
 * SharedModel. The class is a lazily created singleton whose inherited payloadType field is set to
 * the save-error-log type on each send.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.AndroidDeviceUtil;
import my.com.elnefen.SSMobileAndroidUtilEngine.common.SharedHandler;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.ErrorDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.MobileErrorLogDAO;

import org.junit.Assert;

public class ErrorLogService extends SharedModel {
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built service written
     * by another thread.
     */
    private static volatile ErrorLogService instance = null;

    public ErrorLogService() {
        // A direct new after getInstance has run fails this assertion, so obtain the service
        // through getInstance.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    public static final ErrorLogService getInstance() {
        if (instance == null) {
            synchronized (ErrorLogService.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a service, which would also trip the constructor's assertion.
                if (instance == null)
                    instance = new ErrorLogService();
            }
        }
        return instance;
    }

    @Override
    protected void handleRequestResult(SSMobileWalletKitPayloadType payloadType, String payload) {
        super.handleRequestResult(payloadType, payload);
    }

    @Override
    protected void handleErrorResult(SSMobileWalletKitPayloadType payloadType, SSError error) {
        super.handleErrorResult(payloadType, error);
    }

    public void sendErrorLog(final String applicationKey) {
        // With an empty key nothing is sent: the kit listener gets onRequestCompletion with null
        // and the method returns at once.
        if (StringFormatUtil.isEmptyString(applicationKey)) {
            KitState.getInstance().getKitListener().onRequestCompletion(null);
            return;
        }

        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeSaveMobileErrorLog;

                ErrorDAO req = new ErrorDAO();

                // The code comes from the last error KitState holds, not from applicationKey.
                req.setCode(KitState.getInstance().getLastError().getCode());

                req.setEncryptedLog(AndroidDeviceUtil.getEncryptedLog());

                MobileErrorLogDAO dao = new MobileErrorLogDAO();
                dao.setMemberId(KitState.getInstance().getSessionId());
                dao.setError(req);

                WalletServiceHandler.getInstance().performServiceForErrorLogging(payloadType, dao, applicationKey, new ServiceCallback() {
                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                        handleRequestResult(payloadType, payload);
                    }

                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        handleErrorResult(payloadType, error);
                    }
                });
            }
        });
    }
}
