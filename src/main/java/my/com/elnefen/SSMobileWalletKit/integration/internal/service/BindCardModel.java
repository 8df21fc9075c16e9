/*
 * Singleton that turns card actions into request DAOs. Each perform method logs its start and
 * fills a fresh DAO with only the fields its request needs. It then passes the DAO, with its
 * payload type, to the inherited performRequest.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.BindCardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.RemoveCardDAO;
import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardVO;

import org.junit.Assert;

/**
 * Builds the bind card, remove card and activate card requests; SharedModel hands each payload
 * to the listener of its type.
 */
public class BindCardModel extends SharedModel {
    /**
     * volatile so that a thread which sees a non-null instance outside the lock also sees a fully
     * built object.
     */
    private static volatile BindCardModel instance = null;
    private static String TAG = "BindCardModel";

    /**
     * Public, but a second object built after getInstance has run fails this JUnit assertion with
     * an AssertionError.
     */
    public BindCardModel() {
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    /**
     * Double-checked locking: once the instance is set, the first check skips the lock, and the
     * second check inside the lock stops two racing threads from both constructing.
     */
    public static final BindCardModel getInstance() {
        if (instance == null) {
            synchronized (BindCardModel.class) {
                if (instance == null)
                    instance = new BindCardModel();
            }
        }
        return instance;
    }

    public void performBindCard(CardDetails cardDetails) {
        SdkServiceHelper.addLog(TAG, "performBindCard start");
        BindCardDAO dao = new BindCardDAO();
        // Only PAN, expiry and CVV are set here; cardId stays null for a bind request.
        dao.setPan(cardDetails.getPan());
        dao.setExpiryDate(cardDetails.getExpiryDate());
        dao.setCvv(cardDetails.getCvv());
        performRequest(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard, dao);
    }

    public void performRemoveCard(SSCardVO card) {
        SdkServiceHelper.addLog(TAG, "performRemoveCard start");
        RemoveCardDAO dao = new RemoveCardDAO();
        // card must be non-null, or the call throws a NullPointerException before any request is
        // built.
        dao.setCardId(card.getCardId());
        performRequest(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeRemoveCard, dao);
    }

    public void performActivateCard(SSBindCardVO bindCard) {
        SdkServiceHelper.addLog(TAG, "performActivateCard start");
        BindCardDAO dao = new BindCardDAO();
        // Activation reuses BindCardDAO with only cardId set, leaving pan, expiryDate and cvv
        // null. Both bindCard and bindCard.getCard() must be non-null.
        dao.setCardId(bindCard.getCard().getCardId());
        performRequest(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeActivateCard, dao);
    }
}
