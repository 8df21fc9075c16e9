package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.SharedHandler;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.InitDAO;

import org.junit.Assert;

/**
 * Builds the init request on a background thread and hands its payload to the kit listener.
 */
public class InitModel extends SharedModel {
    private static InitModel instance = null;
    private static String TAG = "InitModel";

    public InitModel() {
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    public static final InitModel getInstance() {
        if (instance == null) {
            synchronized (InitModel.class) {
                if (instance == null)
                    instance = new InitModel();
            }
        }
        return instance;
    }

    public void performInit() {
        SdkServiceHelper.addLog(TAG, "performInit start");
        SharedHandler.runBgThread(new Runnable() {
            @Override
            public void run() {
                payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInit;

                WalletServiceHandler.getInstance().performService(payloadType, new InitDAO(), new ServiceCallback() {
                    @Override
                    public void onPayloadReady(SSMobileWalletKitPayloadType payloadType, String payload) {
                        handleRequestResult(payloadType, payload);
                    }

                    @Override
                    public void onResponse(SSMobileWalletKitPayloadType payloadType, Object data) {

                    }

                    @Override
                    public void onError(SSMobileWalletKitPayloadType payloadType, SSError error) {
                        SdkServiceHelper.addLog(TAG, "performInit onError code - " + error.getCode());
                        handleErrorResult(payloadType, error);
                    }
                });
            }
        });
    }
}
