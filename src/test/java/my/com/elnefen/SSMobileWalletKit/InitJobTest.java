package my.com.elnefen.SSMobileWalletKit;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelteria.cafe.dphwalletmobilesdk.HTTPHandler;

import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSInitVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import walletserver.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class InitJobTest {
    private WalletServer server;
    private String url;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        resetKit();
        grantLocation();
        server = new WalletServer(APP_KEY);
        url = server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HostListener init(String memberId) throws Exception {
        HostListener listener = new HostListener(activity, memberId, url);
        SSConfigVO config = new SSConfigVO();
        config.setApplicationContext(activity.getApplicationContext());
        SSMobileWalletKit.initialize(activity, APP_KEY, memberId, config, listener);
        waitUntil(() -> !listener.responses.isEmpty() || !listener.errors.isEmpty());
        return listener;
    }

    @Test
    public void initRunsThroughTheServerForTwoMembers() throws Exception {
        HostListener first = init("M-100");
        assertEquals("M-100", ((SSInitVO) first.responses.get(0)).getMemberId());
        HostListener second = init("M-200");
        assertEquals("M-200", second.responses.get(0).getMemberId());
    }

    /** The code of the listener's first error, after pressing the error dialog's button if one shows. */
    private static String errorCode(HostListener listener) throws Exception {
        waitUntil(() -> !listener.errors.isEmpty() || shownAlert() != null);
        if (listener.errors.isEmpty()) {
            pressAlertButton();
        }
        return listener.errors.get(0).getCode();
    }

    @Test
    public void initErrorPaths() throws Exception {
        HostListener early = new HostListener(activity, "M-1", null);
        SSMobileWalletKit.syncData(activity, "M-1", early);
        assertEquals("9001", errorCode(early));

        SSConfigVO config = new SSConfigVO();
        config.setApplicationContext(activity.getApplicationContext());
        HostListener noKey = new HostListener(activity, "M-1", null);
        SSMobileWalletKit.initialize(activity, "", "M-1", config, noKey);
        assertEquals("9002", errorCode(noKey));
        assertTrue(noKey.errors.get(0).getMessage(), noKey.errors.get(0).getMessage().contains("applicationKey"));
        HostListener noMember = new HostListener(activity, "", null);
        SSMobileWalletKit.initialize(activity, APP_KEY, "", config, noMember);
        assertEquals("9002", errorCode(noMember));
        assertTrue(noMember.errors.get(0).getMessage(), noMember.errors.get(0).getMessage().contains("memberId"));

        // The server's answer with a signature that is not the digest of its plain text.
        HostListener tampered = new HostListener(activity, "M-1", null);
        SSMobileWalletKit.initialize(activity, APP_KEY, "M-1", config, tampered);
        waitUntil(() -> !tampered.requests.isEmpty());
        JsonObject envelope = JsonParser.parseString(HTTPHandler.getInstance().httpRequest(url, tampered.requests.get(0), true)).getAsJsonObject();
        envelope.addProperty("signature", "00".repeat(32));
        SSMobileWalletKit.processPayload(activity, envelope.toString(), "M-1", tampered);
        assertEquals("9004", errorCode(tampered));
        HostListener empty = new HostListener(activity, "M-1", null);
        SSMobileWalletKit.processPayload(activity, "", "M-1", empty);
        assertEquals("9996", errorCode(empty));

        init("M-1");
        HostListener other = new HostListener(activity, "M-2", null);
        SSMobileWalletKit.syncData(activity, "M-2", other);
        assertEquals("9003", errorCode(other));

        // A server that has never seen the member answers with its business error 8100.
        WalletServer fresh = new WalletServer(APP_KEY);
        HostListener unknown = new HostListener(activity, "M-1", fresh.start());
        try {
            SSMobileWalletKit.syncData(activity, "M-1", unknown);
            assertEquals("8100", errorCode(unknown));
            assertEquals(SSErrorType.SSErrorTypeBusiness, unknown.errors.get(0).getType());
        } finally {
            fresh.stop();
        }
    }
}
