package my.com.elnefen.SSMobileWalletKit;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import walletserver.WalletServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebView.class)
public class BindCardJobTest {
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
        HostListener listener = new HostListener(activity, "M-1", url);
        SSConfigVO config = new SSConfigVO();
        config.setApplicationContext(activity.getApplicationContext());
        SSMobileWalletKit.initialize(activity, APP_KEY, "M-1", config, listener);
        waitUntil(() -> !listener.responses.isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindsTwoCardsByOtpAndBy3DSecure() throws Exception {
        HostListener visa = bindCard(activity, "M-1", url, server, "4111111111111111");
        assertEquals(visa.events.toString(), "411111******1111", ((SSBindCardVO) visa.responses.get(visa.responses.size() - 1)).getCard().getMaskedPAN());
        HostListener master = bindCard(activity, "M-1", url, server, "5555555555554444");
        assertEquals(master.events.toString(), "555555******4444", ((SSBindCardVO) master.responses.get(master.responses.size() - 1)).getCard().getMaskedPAN());
    }
}
