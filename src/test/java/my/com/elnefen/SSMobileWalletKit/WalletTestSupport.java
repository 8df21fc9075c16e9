package my.com.elnefen.SSMobileWalletKit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelteria.cafe.dphwalletmobilesdk.HTTPHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.ui.SSACSActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSBindCardActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSOTPActivity;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSResponseVO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import walletserver.WalletServer;

/**
 * Shared test steps: a clean kit per test, location granted, waiting for the kit's threads, the
 * dialogs, and a host listener that posts each request payload to the wallet server stand-in and
 * hands the answer back to the kit, as a host app does.
 */
public final class WalletTestSupport {

    public static final String APP_KEY = "application-key-for-tests";
    /** A card expiry (MMyy) that is never past. */
    public static final String NEXT_YEAR_DECEMBER = String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100);

    private static final String SERVICE = "my.com.elnefen.SSMobileWalletKit.integration.internal.service.";

    private WalletTestSupport() {}

    /**
     * Robolectric keeps static fields between tests while it resets preferences and activities,
     * so the kit's singletons are dropped before each test.
     */
    public static void resetKit() throws Exception {
        String[][] singletons = {
                {"KitState", "instance"}, {"UserDataStore", "instance"}, {"AppKeyStore", "instance"},
                {"SSMobileWalletKitImpl", "instance"}, {"PaymentService", "instance"}, {"OtpService", "instance"},
                {"ErrorLogService", "instance"}, {"PayloadProcessor", "instance"}, {"InitModel", "instance"},
                {"BindCardModel", "instance"}, {"SharedModel", "instance"}, {"WalletServiceHandler", "mInstance"},
                {"LoadingDialog", "instance"}, {"AlertDialogManager", "currentDialog"}, {"AndroidKitContext", "appContext"}};
        for (String[] singleton : singletons) {
            ReflectionHelpers.setStaticField(Class.forName(SERVICE + singleton[0]), singleton[1], null);
        }
        ReflectionHelpers.setStaticField(Class.forName("com.pelteria.cafe.dphwalletmobilesdk.LoadingViewDialog"), "instance", null);
    }

    /** A clean kit, location granted, a host activity and the wallet server stand-in for each test. */
    public abstract static class WithServer {
        protected WalletServer server;
        protected String url;
        protected Activity activity;

        @Before
        public void startServer() throws Exception {
            resetKit();
            grantLocation();
            server = new WalletServer(APP_KEY);
            url = server.start();
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }

        @After
        public void stopServer() {
            server.stop();
        }
    }

    /** Location permission granted and GPS on, so location requests go on at once. */
    public static void grantLocation() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Runs the main looper until the condition holds; the kit works on background threads too. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The alert dialog shown last, or null when none is showing. */
    public static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void pressAlertButton() throws InterruptedException {
        waitUntil(() -> shownAlert() != null);
        shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** initialize as a host app calls it; the listener posts the init request to the server at url. */
    public static HostListener initialize(Activity activity, String applicationKey, String memberId, String url) throws Exception {
        HostListener listener = new HostListener(activity, memberId, url);
        SSConfigVO config = new SSConfigVO();
        config.setApplicationContext(activity.getApplicationContext());
        SSMobileWalletKit.initialize(activity, applicationKey, memberId, config, listener);
        return listener;
    }

    public static SSDesignVO design(Activity parentActivity) {
        SSDesignVO design = new SSDesignVO();
        design.setParentActivity(parentActivity);
        return design;
    }

    /** The listener's first response; fails on an error. */
    public static SSResponseVO response(HostListener listener) throws Exception {
        waitUntil(() -> !listener.responses.isEmpty() || !listener.errors.isEmpty());
        assertTrue(listener.events.toString(), listener.errors.isEmpty());
        return listener.responses.get(0);
    }

    /** The code of the listener's first error, after pressing the error dialog's button if one shows. */
    public static String errorCode(HostListener listener) throws Exception {
        waitUntil(() -> !listener.errors.isEmpty() || shownAlert() != null);
        if (listener.errors.isEmpty()) {
            pressAlertButton();
        }
        return listener.errors.get(0).getCode();
    }

    /**
     * Opens the card screen through bindCard (no camera permission), types the card, presses Next
     * and answers the OTP screen with the code the server sends, or the 3-D Secure page for the
     * cards the server sends there. Returns the listener once the kit has answered the OTP.
     */
    public static HostListener bindCard(Activity activity, String memberId, String url, WalletServer server, String pan) throws Exception {
        HostListener listener = new HostListener(activity, memberId, url);
        SSMobileWalletKit.bindCard(activity, memberId, design(activity), listener);
        SSBindCardActivity cardScreen = startNext(activity, SSBindCardActivity.class);
        typeCard(cardScreen, pan, NEXT_YEAR_DECEMBER, "123");
        Button next = cardScreen.findViewById(R.id.bindcard_btn_next);
        assertTrue(next.isEnabled());
        next.performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        if (pan.startsWith("5")) {
            passAcsPage(startNext(activity, SSACSActivity.class));
        } else {
            enterOtp(startNext(activity, SSOTPActivity.class), server);
        }
        waitUntil(() -> listener.events.contains("dismissScreen") || !listener.errors.isEmpty());
        return listener;
    }

    public static void typeCard(SSBindCardActivity cardScreen, String pan, String expiry, String cvv) {
        ((EditText) cardScreen.findViewById(R.id.bindcard_txt_card_no)).setText(pan);
        ((EditText) cardScreen.findViewById(R.id.bindcard_txt_card_expired)).setText(expiry);
        ((EditText) cardScreen.findViewById(R.id.bindcard_txt_card_cvv)).setText(cvv);
    }

    /** Types the code the server sent for the pac on screen and presses submit. */
    public static void enterOtp(SSOTPActivity otpScreen, WalletServer server) {
        String pac = ((TextView) otpScreen.findViewById(R.id.otp_lbl_pac)).getText().toString();
        ((EditText) otpScreen.findViewById(R.id.otp_pin_entry)).setText(server.otpFor(pac));
        Button submit = otpScreen.findViewById(R.id.otp_btn_otp);
        assertTrue(submit.isEnabled());
        submit.performClick();
    }

    /**
     * Robolectric's WebView loads nothing and reports no progress: tests that pass the 3-D Secure
     * page use this shadow (@Config(shadows = LoadedWebView.class)), whose pages count as loaded.
     */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** Robolectric's WebView loads nothing: the page walk ends on the term URL, as the bank's page would. */
    public static void passAcsPage(SSACSActivity acsScreen) {
        WebView webView = acsScreen.findViewById(R.id.acs_web_view);
        String termUrl = acsScreen.getIntent().getStringExtra("BIND_CARD_INTENT_ACS_TERM_URL");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, termUrl);
    }

    /**
     * Host side of the kit: records every call back and, while a server address is set, posts
     * each request payload to it off the main thread and gives the answer to processPayload.
     */
    public static class HostListener implements SSMobileWalletBindCardListener, SSMobileWalletPaymentListener {
        public final List<String> events = new ArrayList<>();
        public final List<SSError> errors = new ArrayList<>();
        public final List<SSResponseVO> responses = new ArrayList<>();
        public final List<String> requests = new ArrayList<>();
        private final Activity activity;
        private final String memberId;
        private final String url;

        public HostListener(Activity activity, String memberId, String url) {
            this.activity = activity;
            this.memberId = memberId;
            this.url = url;
        }

        private void post(final String payload) {
            requests.add(payload);
            if (url == null || payload == null) {
                return;
            }
            new Thread(() -> {
                String answer = HTTPHandler.getInstance().httpRequest(url, payload, true);
                activity.runOnUiThread(() -> {
                    try {
                        SSMobileWalletKit.processPayload(activity, answer, memberId, this);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
            }).start();
        }

        @Override public void onError(SSError error) { events.add("error " + error.getCode()); errors.add(error); }
        @Override public void onErrorDialogDismissed(SSMobileWalletKitPayloadType type, SSError error) { events.add("dismissed " + error.getCode()); }
        @Override public void onRequestCompletion(String payload) { events.add("request"); post(payload); }
        @Override public void onResponseCompletion(SSResponseVO response) { events.add("response " + response.getPayloadType().name()); responses.add(response); }
        @Override public void SSMobileWalletKitShouldSyncData() { events.add("shouldSync"); }
        @Override public void SSMobileWalletKitDidSubmitBindCard(String payload) { events.add("submitBindCard"); post(payload); }
        @Override public void SSMobileWalletKitDidSubmitOTP(String payload) { events.add("submitOTP"); post(payload); }
        @Override public void SSMobileWalletKitDidResendOTP(String payload) { events.add("resendOTP"); post(payload); }
        @Override public void SSMobileWalletKitDidCancelBindCard() { events.add("cancelBindCard"); }
        @Override public void SSMobileWalletKitDidCancelPaymentOTP() { events.add("cancelPaymentOTP"); }
        @Override public void SSMobileWalletKitDidDismissScreen(SSMobileWalletKitPayloadType type, SSError error) { events.add("dismissScreen"); }
    }
}
