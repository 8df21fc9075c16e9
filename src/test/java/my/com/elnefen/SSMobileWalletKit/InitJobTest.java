package my.com.elnefen.SSMobileWalletKit;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.*;
import static org.junit.Assert.*;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelteria.cafe.dphwalletmobilesdk.HTTPHandler;

import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.UserDataStore;
import my.com.elnefen.SSMobileWalletKit.vo.SSInitVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import walletserver.WalletServer;

@RunWith(RobolectricTestRunner.class)
public class InitJobTest extends WithServer {

    @Test
    public void initRunsThroughTheServerForTwoMembers() throws Exception {
        assertEquals("M-100", ((SSInitVO) response(initialize(activity, APP_KEY, "M-100", url))).getMemberId());
        // Kept to show that switching members keeps the device id.
        String udid = UserDataStore.getInstance().getUdid();
        HostListener sync = new HostListener(activity, "M-100", url);
        SSMobileWalletKit.syncData(activity, "M-100", sync);
        response(sync);
        // The sync leaves a sync time in the store, which the next member must not inherit.
        assertNotNull(UserDataStore.getInstance().getLastSyncDateTime());
        assertEquals("M-200", ((SSInitVO) response(initialize(activity, APP_KEY, "M-200", url))).getMemberId());
        // The new member's data is kept under the same application key and device, with no sync of its own yet.
        assertEquals("M-200", UserDataStore.getInstance().getMemberId());
        assertEquals(udid, UserDataStore.getInstance().getUdid());
        assertNull(UserDataStore.getInstance().getLastSyncDateTime());
    }

    @Test
    public void initErrorPaths() throws Exception {
        HostListener early = new HostListener(activity, "M-1", null);
        SSMobileWalletKit.syncData(activity, "M-1", early);
        // The kit was reset before this test, so a sync with no initialize yet gives 9001.
        assertEquals("9001", errorCode(early));

        HostListener noKey = initialize(activity, "", "M-1", null);
        // An empty key or member id gives 9002 with the missing parameter named; the null address
        // means nothing reaches the server.
        assertEquals("9002", errorCode(noKey));
        assertTrue(noKey.errors.get(0).getMessage(), noKey.errors.get(0).getMessage().contains("applicationKey"));
        HostListener noMember = initialize(activity, APP_KEY, "", null);
        assertEquals("9002", errorCode(noMember));
        assertTrue(noMember.errors.get(0).getMessage(), noMember.errors.get(0).getMessage().contains("memberId"));

        // The server's answer with a signature that is not the digest of its plain text.
        HostListener tampered = initialize(activity, APP_KEY, "M-1", null);
        // The real init request is posted by hand so the test can alter the signed answer before
        // handing it to processPayload.
        waitUntil(() -> !tampered.requests.isEmpty());
        JsonObject envelope = JsonParser.parseString(HTTPHandler.getInstance().httpRequest(url, tampered.requests.get(0), true)).getAsJsonObject();
        envelope.addProperty("signature", "00".repeat(32));
        SSMobileWalletKit.processPayload(activity, envelope.toString(), "M-1", tampered);
        assertEquals("9004", errorCode(tampered));
        HostListener empty = new HostListener(activity, "M-1", null);
        SSMobileWalletKit.processPayload(activity, "", "M-1", empty);
        // An empty answer gives 9996, and a non-JSON one gives 9994.
        assertEquals("9996", errorCode(empty));
        // An answer that is not JSON, such as a proxy's error page.
        HostListener page = new HostListener(activity, "M-1", null);
        SSMobileWalletKit.processPayload(activity, "<html>Service unavailable</html>", "M-1", page);
        assertEquals("9994", errorCode(page));

        response(initialize(activity, APP_KEY, "M-1", url));
        HostListener otherPayload = new HostListener(activity, "M-2", null);
        SSMobileWalletKit.processPayload(activity, "", "M-2", otherPayload);
        // Once M-1 is initialized, a payload or sync for M-2 fails with 9003, even the empty
        // payload that on its own gave 9996.
        assertEquals("9003", errorCode(otherPayload));
        HostListener other = new HostListener(activity, "M-2", null);
        SSMobileWalletKit.syncData(activity, "M-2", other);
        assertEquals("9003", errorCode(other));

        // A server that has never seen the member answers with its business error 8100.
        WalletServer fresh = new WalletServer(APP_KEY);
        // The second server shares the application key but knows no member; stop runs in finally,
        // so it shuts down even when an assertion fails.
        HostListener unknown = new HostListener(activity, "M-1", fresh.start());
        try {
            SSMobileWalletKit.syncData(activity, "M-1", unknown);
            assertEquals("8100", errorCode(unknown));
            // Besides its code, the error is typed as a business error.
            assertEquals(SSErrorType.SSErrorTypeBusiness, unknown.errors.get(0).getType());
        } finally {
            fresh.stop();
        }

        // Once the user data is cleared, the member it held is no longer signed in.
        UserDataStore.getInstance().clearUserData();
        HostListener cleared = new HostListener(activity, "M-1", url);
        SSMobileWalletKit.syncData(activity, "M-1", cleared);
        // Even with the live server address set, the sync fails with 9003.
        assertEquals("9003", errorCode(cleared));
    }
}
