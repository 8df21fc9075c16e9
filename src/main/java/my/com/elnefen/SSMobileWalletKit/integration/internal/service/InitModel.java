/*
 * Singleton that starts the init exchange: performInit passes a new InitDAO, with none of its
 * fields set, to the inherited performRequest under the Init payload type.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.InitDAO;

import org.junit.Assert;

/**
 * Builds the init request; SharedModel hands its payload to the kit listener.
 */
public class InitModel extends SharedModel {
    private static volatile InitModel instance = null;
    private static String TAG = "InitModel";

    public InitModel() {
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    /**
     * Double-checked locking over the volatile instance; the constructor's assertion fails if
     * anything builds a second object afterwards.
     */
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
        performRequest(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeInit, new InitDAO());
    }
}
