package my.com.elnefen.SSMobileWalletKit;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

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
}
