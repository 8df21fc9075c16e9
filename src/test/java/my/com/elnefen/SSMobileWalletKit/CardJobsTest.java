package my.com.elnefen.SSMobileWalletKit;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.pelteria.cafe.dphwalletmobilesdk.HTTPHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import my.com.elnefen.SSMobileWalletKit.integration.internal.service.UserDataStore;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.BarcodeDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.CardDAO;
import my.com.elnefen.SSMobileWalletKit.ui.SSACSActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSOTPActivity;
import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardInfoVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSChargeAppStatusVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSInAppPurchaseVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSSyncDataVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSVoidInAppPurchaseVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;


/** The jobs on bound cards, each through the facade and the wallet server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebView.class)
public class CardJobsTest extends WithServer {
    /**
     * The only member id used for initialization, request objects and listeners, so the kit never
     * sees a member other than the signed-in one.
     */
    private static final String MEMBER = "M-1";

    @Before
    public void setUp() throws Exception {
        // response fails the test unless initialization ends in a response rather than an error.
        response(initialize(activity, APP_KEY, MEMBER, url));
    }

    private HostListener host() {
        return new HostListener(activity, MEMBER, url);
    }

    /**
     * The last recorded response is taken as the bind result, and any recorded error fails the
     * test with the event list as its message.
     */
    private SSBindCardVO bind(String pan) throws Exception {
        HostListener listener = bindCard(activity, MEMBER, url, server, pan);
        assertTrue(listener.events.toString(), listener.errors.isEmpty());
        return (SSBindCardVO) listener.responses.get(listener.responses.size() - 1);
    }

    /**
     * Only the member and card id are set, which is all that requestBarcodeData and removeCard are
     * given here.
     */
    private static SSCardInfoVO cardInfo(String cardId) {
        SSCardVO card = new SSCardVO();
        card.setCardId(cardId);
        SSCardInfoVO cardInfo = new SSCardInfoVO();
        cardInfo.setMemberId(MEMBER);
        cardInfo.setCard(card);
        return cardInfo;
    }

    private static CardDAO stored(String cardId) throws Exception {
        return UserDataStore.getInstance().getCard(cardId);
    }

    /** Barcode requests involve no server: the host only receives the barcode. */
    private HostListener requestBarcode(String cardId) throws Exception {
        // With a null address, post records the payload without sending it, so requests holds
        // exactly what the kit handed to the host.
        HostListener listener = new HostListener(activity, MEMBER, null);
        SSMobileWalletKit.requestBarcodeData(activity, cardInfo(cardId), listener);
        return listener;
    }

    private String barcode(String cardId) throws Exception {
        HostListener listener = requestBarcode(cardId);
        // The kit asks for a sync from its own thread, so that call back may come first.
        waitUntil(() -> listener.events.contains("request") && listener.events.contains("shouldSync") || !listener.errors.isEmpty());
        // Exactly two events means no error arrived, and the barcode is the payload of the single
        // request call.
        assertEquals(listener.events.toString(), 2, listener.events.size());
        return listener.requests.get(0);
    }

    private HostListener sync() throws Exception {
        HostListener listener = host();
        SSMobileWalletKit.syncData(activity, MEMBER, listener);
        return listener;
    }

    private HostListener purchase(String cardId, int amount) throws Exception {
        SSInAppPurchaseVO purchase = new SSInAppPurchaseVO();
        purchase.setMemberId(MEMBER);
        purchase.setCardId(cardId);
        purchase.setAmount(amount);
        purchase.setMid("MID-1");
        purchase.setTid("TID-1");
        purchase.setAccessToken("token");
        purchase.setWalletId("W-1");
        HostListener listener = host();
        SSMobileWalletKit.inAppPurchase(activity, design(activity), purchase, listener);
        // Returns at the first response; when a purchase needs 3-D Secure, later events still land
        // on the returned listener.
        response(listener);
        return listener;
    }

    @Test
    public void syncDataSendsAndStoresTheCards() throws Exception {
        String visa = bind("4111111111111111").getCard().getCardId();
        String other = bind("4000056655665556").getCard().getCardId();
        String used = barcode(visa);
        SSSyncDataVO sync = (SSSyncDataVO) response(sync());
        Set<String> ids = new HashSet<>();
        sync.getCardList().forEach(card -> ids.add(card.getCardId()));
        // Comparing sets checks that both bound cards come back, whatever order the server lists
        // them in.
        assertEquals(new HashSet<>(Arrays.asList(visa, other)), ids);
        assertNotNull(sync.getLastSyncDateTime());
        // The sync time in the answer is also the one stored on the device.
        assertEquals(sync.getLastSyncDateTime(), UserDataStore.getInstance().getLastSyncDateTime());
        assertEquals(2, UserDataStore.getInstance().getCards().size());
        // The server learnt of the used barcode from the sent cards and replaced it.
        List<BarcodeDAO> barcodes = stored(visa).getBarcodeList();
        // The card again holds five barcodes, the handed-out one is gone and none carries a used
        // date.
        assertEquals(5, barcodes.size());
        for (BarcodeDAO barcode : barcodes) {
            assertNotEquals(used, barcode.getBarcode());
            assertNull(barcode.getUsedDate());
        }
    }

    @Test
    public void requestBarcodeDataHandsOutUnusedBarcodes() throws Exception {
        String cardId = bind("4111111111111111").getCard().getCardId();
        String first = barcode(cardId);
        String second = barcode(cardId);
        assertNotEquals(first, second);
        for (BarcodeDAO barcode : stored(cardId).getBarcodeList()) {
            boolean handedOut = barcode.getBarcode().equals(first) || barcode.getBarcode().equals(second);
            // For every stored barcode, a used date is set exactly when it was one of the two
            // handed out.
            assertEquals(barcode.getBarcode(), handedOut, barcode.getUsedDate() != null);
        }
    }

    @Test
    public void removeCardDropsItOnServerAndDevice() throws Exception {
        String first = bind("4111111111111111").getCard().getCardId();
        String second = bind("4000056655665556").getCard().getCardId();
        for (String cardId : new String[] {first, second}) {
            HostListener listener = host();
            SSMobileWalletKit.removeCard(activity, cardInfo(cardId), listener);
            assertEquals(cardId, ((SSBindCardVO) response(listener)).getCard().getCardId());
            assertNull(stored(cardId));
            // On the first pass cardId equals first, so the second card must still be stored; on
            // the second pass the expression is false and stored(second) must be null.
            assertEquals(cardId.equals(first), stored(second) != null);
        }
        // A fresh sync confirms the server also lists no cards.
        assertTrue(((SSSyncDataVO) response(sync())).getCardList().isEmpty());
    }

    @Test
    public void activateCardByOtpFromTheParentActivity() throws Exception {
        // Neither PAN starts with 5, so bindCard takes the OTP path, and both cards are expected
        // to come back pending activation.
        for (String pan : new String[] {"6212345678901232", "6250941006528599"}) {
            SSBindCardVO bound = bind(pan);
            String cardId = bound.getCard().getCardId();
            assertEquals("PENDING_ACTIVATION", stored(cardId).getStatus());
            HostListener listener = host();
            SSMobileWalletKit.activateCard(activity, bound, design(activity), listener);
            // The wait ends once activateCard has started a screen from the parent activity or an
            // error has been reported.
            waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || !listener.errors.isEmpty());
            enterOtp(startNext(activity, SSOTPActivity.class), server);
            waitUntil(() -> listener.events.contains("dismissScreen") || !listener.errors.isEmpty());
            // The status is checked only after the screen is dismissed.
            assertEquals(listener.events.toString(), "ACTIVE", stored(cardId).getStatus());
            // Handing out a barcode now succeeds, unlike the pending card in barcodeErrorCodes,
            // which gets 9202.
            barcode(cardId);
        }
    }

    @Test
    public void inAppPurchaseApprovedAtOnceOrThrough3DSecure() throws Exception {
        String cardId = bind("4111111111111111").getCard().getCardId();
        SSInAppPurchaseVO small = (SSInAppPurchaseVO) purchase(cardId, 500).responses.get(0);
        // String.valueOf turns a null approval code into text, so the match fails with a message
        // instead of throwing.
        assertTrue(String.valueOf(small.getApprovalCode()), String.valueOf(small.getApprovalCode()).matches("\\d{6}"));
        assertNotNull(small.getTransactionId());

        HostListener big = purchase(cardId, 1500);
        SSInAppPurchaseVO waiting = (SSInAppPurchaseVO) big.responses.get(0);
        // The 1500 purchase answers first without an approval code and opens the 3-D Secure
        // screen.
        assertNull(waiting.getApprovalCode());
        passAcsPage(startNext(activity, SSACSActivity.class));
        waitUntil(() -> big.responses.size() > 1 || !big.errors.isEmpty());
        // The full event order: request, the first purchase response, OTP submission, screen
        // dismissed, then the charge status.
        assertEquals(Arrays.asList("request", "response SSMobileWalletKitPayloadTypeInAppPurchase", "submitOTP",
                "dismissScreen", "response SSMobileWalletKitPayloadTypeChargeAppStatus"), big.events);
        SSChargeAppStatusVO status = (SSChargeAppStatusVO) big.responses.get(1);
        // The status refers back to the pending transaction and its card.
        assertEquals(waiting.getTransactionId(), status.getTransactionId());
        assertEquals(cardId, status.getCardId());
        assertTrue(status.getApprovalCode().matches("\\d{6}"));

        HostListener closed = purchase(cardId, 2000);
        SSACSActivity acsScreen = startNext(activity, SSACSActivity.class);
        // Closing the 3-D Secure screen of the 2000 purchase must tell the host the payment OTP
        // was cancelled and finish the screen.
        acsScreen.findViewById(R.id.acs_btn_close).performClick();
        assertTrue(closed.events.toString(), closed.events.contains("cancelPaymentOTP"));
        assertTrue(acsScreen.isFinishing());
    }

    @Test
    public void voidInAppPurchaseReversesTransactions() throws Exception {
        String cardId = bind("4111111111111111").getCard().getCardId();
        for (int amount : new int[] {100, 200}) {
            String transactionId = ((SSInAppPurchaseVO) purchase(cardId, amount).responses.get(0)).getTransactionId();
            HostListener listener = host();
            SSMobileWalletKit.voidInAppPurchase(activity, voidOf(transactionId), listener);
            // The void answer echoes the transaction id it reversed.
            assertEquals(transactionId, ((SSVoidInAppPurchaseVO) response(listener)).getTransactionId());
        }
        HostListener unknown = host();
        // An id that no purchase in this test produced is answered with error 8200.
        SSMobileWalletKit.voidInAppPurchase(activity, voidOf("000000000000"), unknown);
        assertEquals("8200", errorCode(unknown));
    }

    private static SSVoidInAppPurchaseVO voidOf(String transactionId) {
        SSVoidInAppPurchaseVO voidPurchase = new SSVoidInAppPurchaseVO();
        voidPurchase.setMemberId(MEMBER);
        voidPurchase.setTransactionId(transactionId);
        voidPurchase.setMid("MID-1");
        voidPurchase.setTid("TID-1");
        voidPurchase.setAccessToken("token");
        return voidPurchase;
    }

    @Test
    public void saveMobileErrorLogSendsTheRootedDeviceError() throws Exception {
        HostListener nothing = host();
        SSMobileWalletKit.saveMobileErrorLog(activity, APP_KEY, nothing);
        assertEquals(Arrays.asList("request"), nothing.events);
        // The kit still calls back with a request, but its payload is null, which post skips.
        assertNull(nothing.requests.get(0));

        String tags = Build.TAGS;
        // A "test-keys" build tag makes sync fail with 9990; the finally block restores the tag
        // even if the assertion fails.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        try {
            assertEquals("9990", errorCode(sync()));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
        // Posted here, not by the listener's own thread: the answer carries nothing for the kit.
        HostListener log = new HostListener(activity, MEMBER, null);
        SSMobileWalletKit.saveMobileErrorLog(activity, APP_KEY, log);
        waitUntil(() -> !log.requests.isEmpty());
        assertNotNull(HTTPHandler.getInstance().httpRequest(url, log.requests.get(0), true));
        assertEquals(1, server.errorLogs().size());
        // The server keeps each log as space-separated member id, error code and Base64 text, and
        // the decoded text must mention 9990 too.
        String[] entry = server.errorLogs().get(0).split(" ");
        assertEquals(MEMBER, entry[0]);
        assertEquals("9990", entry[1]);
        assertTrue(new String(Base64.getDecoder().decode(entry[2]), StandardCharsets.UTF_8).contains("9990"));
    }

    @Test
    public void nullArgumentsAreReportedAs9002() throws Exception {
        HostListener barcode = host();
        SSMobileWalletKit.requestBarcodeData(activity, null, barcode);
        assertMissing(barcode, "cardInfo");
        HostListener remove = host();
        SSMobileWalletKit.removeCard(activity, null, remove);
        assertMissing(remove, "cardInfo");
        HostListener purchase = host();
        SSMobileWalletKit.inAppPurchase(activity, design(activity), null, purchase);
        assertMissing(purchase, "inAppPurchase");
        HostListener voidPurchase = host();
        SSMobileWalletKit.voidInAppPurchase(activity, null, voidPurchase);
        // For voidInAppPurchase the message is expected to name inAppPurchase as well.
        assertMissing(voidPurchase, "inAppPurchase");
        HostListener activate = host();
        SSMobileWalletKit.activateCard(activity, null, design(activity), activate);
        assertMissing(activate, "cardInfo");
    }

    /**
     * Only the first error is checked; errorCode first presses the error dialog's button if the
     * kit showed a dialog instead of calling onError.
     */
    private static void assertMissing(HostListener listener, String field) throws Exception {
        assertEquals("9002", errorCode(listener));
        assertTrue(listener.errors.get(0).getMessage(), listener.errors.get(0).getMessage().contains(field));
    }

    @Test
    public void barcodeErrorCodes() throws Exception {
        assertEquals("9200", errorCode(requestBarcode("no-such-card")));
        // An unknown card id gives 9200, and a card still pending activation gives 9202.
        assertEquals("9202", errorCode(requestBarcode(bind("6212345678901232").getCard().getCardId())));
        String cardId = bind("4111111111111111").getCard().getCardId();
        // Five barcodes handed out in a row leave none, so the next request reports 9300.
        for (int i = 0; i < 5; i++) {
            barcode(cardId);
        }
        assertEquals("9300", errorCode(requestBarcode(cardId)));
    }
}
