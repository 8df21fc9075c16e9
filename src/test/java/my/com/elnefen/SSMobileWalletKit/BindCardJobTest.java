/*
 * Exercises the kit's card binding under Robolectric against the server WithServer provides: the
 * card screen's checks, the card.io scan path and its 16 KB page switch, the OTP screen's error
 * codes, resend and close, and error alerts on the OTP and ACS screens. setUp initializes member
 * M-1 before each test. startBind and screenAfterNext open screens as a host app would, then take
 * the activity the kit started. press, fill and submit drive views as a user would. Each
 * HostListener records events, responses and errors, which the tests compare as strings.
 */
package my.com.elnefen.SSMobileWalletKit;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.system.OsConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.LoadingDialog;
import my.com.elnefen.SSMobileWalletKit.ui.SSACSActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSBindCardActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSCardIOActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSOTPActivity;
import my.com.elnefen.SSMobileWalletKit.vo.SSBindCardVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowOs;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebView.class)
public class BindCardJobTest extends WithServer {
    /**
     * NEXT_YEAR_DECEMBER is typed as MMYY and shown as 12/ plus these digits, so substring(2)
     * keeps the two-digit year; 2000 plus it gives card.io's four-digit year.
     */
    private static final String YY = NEXT_YEAR_DECEMBER.substring(2);

    /**
     * Replaced by every startBind, so events checked after a new binding belong to that binding
     * alone.
     */
    private HostListener listener;
    /**
     * Starts at 0, so the first press needs no wait; later presses wait a second from this
     * wall-clock time.
     */
    private long lastPress;

    @Before
    public void setUp() throws Exception {
        // Each test begins with the kit initialized for member M-1 against this test's server URL.
        response(initialize(activity, APP_KEY, "M-1", url));
    }

    @After
    public void tearDown() {
        // Robolectric's Os.sysconf answers -1 (on any host) unless a test sets a value; it keeps them.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, -1);
    }

    @Test
    public void bindsTwoCardsByOtpAndBy3DSecure() throws Exception {
        HostListener visa = bindCard(activity, "M-1", url, server, "4111111111111111");
        // The last recorded response is the finished binding's SSBindCardVO; if the mask differs,
        // the message prints all events.
        assertEquals(visa.events.toString(), "411111******1111", ((SSBindCardVO) visa.responses.get(visa.responses.size() - 1)).getCard().getMaskedPAN());
        HostListener master = bindCard(activity, "M-1", url, server, "5555555555554444");
        assertEquals(master.events.toString(), "555555******4444", ((SSBindCardVO) master.responses.get(master.responses.size() - 1)).getCard().getMaskedPAN());
    }

    @Test
    public void cameraScansWithCardIoUnlessPagesAre16K() throws Exception {
        // Granted first, so the page size alone decides between the scanner and the card screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Android 15 with 16 KB pages: no scanner, the card screen without its camera button; back cancels.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 16384);
        // With 16 KB pages, bindCard opens the card screen directly instead of the scanner.
        SSBindCardActivity cardScreen = startBind(SSBindCardActivity.class);
        assertEquals(View.GONE, cardScreen.findViewById(R.id.bindcard_btn_camera).getVisibility());
        press(cardScreen.findViewById(R.id.bindcard_btn_back));
        // The fresh listener heard nothing but the cancel.
        assertEquals("[cancelBindCard]", listener.events.toString());
        assertTrue(cardScreen.isFinishing());

        // 4 KB pages: card.io's scanner; its card opens the card screen filled in.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096);
        // With 4 KB pages, the same call opens SSCardIOActivity.
        SSCardIOActivity scanScreen = startBind(SSCardIOActivity.class);
        Intent scanner = scannerOf(scanScreen);
        // Month 3 and year 2000 + YY, so the filled card screen must show 03/ plus YY.
        CreditCard card = new CreditCard("4111111111111111", 3, 2000 + Integer.parseInt(YY), null, null, null);
        // Delivers card.io's result to the scan screen as though the scanner returned, with the
        // card in EXTRA_SCAN_RESULT.
        shadowOf(scanScreen).receiveResult(scanner, CardIOActivity.RESULT_CONFIRMATION_SUPPRESSED,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        assertTrue(scanScreen.isFinishing());
        // The kit's next screen is the card screen, filled from the scan: the number in groups of
        // four and the expiry as MM/YY.
        cardScreen = startNext(activity, SSBindCardActivity.class);
        assertEquals("4111 1111 1111 1111", text(cardScreen, R.id.bindcard_txt_card_no));
        assertEquals("03/" + YY, text(cardScreen, R.id.bindcard_txt_card_expired));
        press(cardScreen.findViewById(R.id.bindcard_btn_back));

        // Back from the scanner cancels the binding.
        scanScreen = startBind(SSCardIOActivity.class);
        // RESULT_CANCELED with no data acts as backing out of the scanner.
        shadowOf(scanScreen).receiveResult(scannerOf(scanScreen), Activity.RESULT_CANCELED, null);
        assertEquals("[cancelBindCard]", listener.events.toString());
        // After the cancel, no further screen has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cardScreenEnablesNextOnlyForALuhnNumberAFutureDateAnd3DigitCvv() throws Exception {
        SSBindCardActivity cardScreen = startBind(SSBindCardActivity.class);
        String pan = cardScreen.getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_INVALID_PAN);
        String date = cardScreen.getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_INVALID_EXPIRY_DATE);
        String cvv = cardScreen.getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_INVALID_CVV);

        // The last digit breaks the Luhn sum: doubling every second digit from the right,
        // 4111111111111111 gives 8 + 7×2 + 8×1 = 30, which divides by 10; ending in 2 makes it 31,
        // which does not. With a valid date and CVV, only the PAN label shows.
        fill(cardScreen, "4111111111111112", NEXT_YEAR_DECEMBER, "123");
        // The number is grouped in fours as typed, and the expiry is shown as MM/YY.
        assertEquals("4111 1111 1111 1112", text(cardScreen, R.id.bindcard_txt_card_no));
        assertEquals("12/" + YY, text(cardScreen, R.id.bindcard_txt_card_expired));
        assertEquals("[" + pan + "] next=false", state(cardScreen));

        // An already past expiry and a two-digit CVV show both labels, joined in field order.
        fill(cardScreen, "4111111111111111", "0120", "12");
        assertEquals("[" + date + ", " + cvv + "] next=false", state(cardScreen));

        fill(cardScreen, "4111111111111111", NEXT_YEAR_DECEMBER, "123");
        // With all three fields valid, no label shows and Next is enabled.
        assertEquals("[] next=true", state(cardScreen));
    }

    @Test
    public void otpScreenHandlesWrongExpiredAndTooManyCodesResendAndClose() throws Exception {
        // Expired code: 8002; its dialog enables Resend, whose new pac binds the card.
        SSOTPActivity otp = otpScreenFor("4111111111111111");
        String pac = text(otp, R.id.otp_lbl_pac);
        // A 1 ms lifetime makes even the right code expire before the check, giving 8002;
        // restoring the lifetime right after keeps later codes valid.
        server.setOtpLifetimeMillis(1);
        assertTrue(submit(otp, server.otpFor(pac)).endsWith("[8002]"));
        server.setOtpLifetimeMillis(300000);
        // Resend stays disabled while the 8002 dialog is up; its button enables Resend and
        // disables the pin entry, and press then checks Resend is enabled.
        assertFalse(otp.findViewById(R.id.otp_btn_resend).isEnabled());
        pressAlertButton();
        assertTrue(listener.events.toString().endsWith("error 8002, dismissed 8002]"));
        assertFalse(otp.findViewById(R.id.otp_pin_entry).isEnabled());
        press(otp.findViewById(R.id.otp_btn_resend));
        // Resend is done once the screen shows a pac other than the old one.
        waitUntil(() -> !pac.equals(text(otp, R.id.otp_lbl_pac)));
        assertTrue(listener.events.contains("resendOTP"));
        String newPac = text(otp, R.id.otp_lbl_pac);

        // Wrong code: 8001, the screen stays with its pac; the listener hears of it on the button.
        assertTrue(submit(otp, wrongCode(newPac)).endsWith("[8001]"));
        // The listener hears 8001 only when the dialog's button is pressed, not when the alert
        // appears.
        assertFalse("told before the button", listener.events.contains("error 8001"));
        pressAlertButton();
        assertTrue(listener.events.toString().endsWith("error 8001, dismissed 8001]"));
        assertFalse(otp.isFinishing());
        // A wrong code leaves the screen open with the same pac, so its right code still works.
        assertEquals(newPac, text(otp, R.id.otp_lbl_pac));
        // The right code ends the flow with no alert, so submit returns null once dismissScreen is
        // heard.
        assertNull(submit(otp, server.otpFor(newPac)));
        assertTrue(otp.isFinishing());
        assertEquals("411111******1111", ((SSBindCardVO) listener.responses.get(listener.responses.size() - 1)).getCard().getMaskedPAN());

        // The same card again: 8004 on the card screen, whose dialog closes it.
        SSBindCardActivity cardScreen = startBind(SSBindCardActivity.class);
        // The card bound just before is typed again, so the server answers 8004.
        typeCard(cardScreen, "4111111111111111", NEXT_YEAR_DECEMBER, "123");
        press(cardScreen.findViewById(R.id.bindcard_btn_next));
        waitUntil(() -> shownAlert() != null);
        assertTrue(shadowOf(shownAlert()).getMessage().toString().endsWith("[8004]"));
        pressAlertButton();
        assertTrue(listener.events.toString().endsWith("error 8004, dismissed 8004]"));
        // The 8004 dialog's button closes the card screen.
        assertTrue(cardScreen.isFinishing());

        // Third wrong code: 8003, whose dialog ends the flow.
        SSOTPActivity otp2 = otpScreenFor("4012888888881881");
        String pac2 = text(otp2, R.id.otp_lbl_pac);
        // Three wrong codes for one pac: the first two get 8001, and the third gets 8003, whose
        // dialog ends the flow.
        for (String code : new String[] {"8001", "8001", "8003"}) {
            assertTrue(submit(otp2, wrongCode(pac2)).endsWith("[" + code + "]"));
            pressAlertButton();
        }
        assertTrue(listener.events.toString().endsWith("error 8003, dismissed 8003]"));
        assertTrue(otp2.isFinishing());

        // Close on the OTP screen cancels the binding.
        SSOTPActivity otp3 = otpScreenFor("4012888888881881");
        // Close cancels the binding and finishes the screen.
        press(otp3.findViewById(R.id.otp_btn_close));
        assertTrue(listener.events.toString().endsWith("cancelBindCard]"));
        assertTrue(otp3.isFinishing());
    }

    @Test
    public void otpScreenTakesACodelessErrorAndStopsItsTimersOnceDestroyed() throws Exception {
        // Baseline count of threads named like java.util.Timer's default Timer-N, taken before the
        // OTP screen opens.
        long timers = timerThreads();
        ActivityController<SSOTPActivity> otpScreen = screenAfterNext("4111111111111111", SSOTPActivity.class);
        SSOTPActivity otp = otpScreen.get();
        // The OTP screen started at least one timer thread.
        assertTrue(timerThreads() > timers);
        otp.onSSActivityError(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP, codeless());
        // With no code, the alert shows the error's message text rather than ending in a bracketed
        // code.
        assertTrue(shadowOf(shownAlert()).getMessage().toString().startsWith("Declined"));
        pressAlertButton();
        press(otp.findViewById(R.id.otp_btn_close));
        assertTrue(otp.isFinishing());
        // Destroying the screen must stop its timers; waitUntil allows for the threads ending a
        // little later.
        otpScreen.pause().stop().destroy();
        waitUntil(() -> timerThreads() <= timers);
    }

    @Test
    public void acsScreenTakesACodelessErrorAndKeepsItsAlertAcrossAPause() throws Exception {
        ActivityController<SSACSActivity> acsScreen = screenAfterNext("5555555555554444", SSACSActivity.class);
        // The same codeless error, this time on the ACS page.
        acsScreen.get().onSSActivityError(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP, codeless());
        assertTrue(shadowOf(shownAlert()).getMessage().toString().startsWith("Declined"));
        // Pausing and resuming must keep the alert, since pressAlertButton needs it showing
        // afterwards.
        acsScreen.pause().resume();
        pressAlertButton();
        // The listener got exactly one error for the one alert.
        assertEquals(1, listener.errors.size());
        assertTrue(acsScreen.get().isFinishing());
    }

    @Test
    public void loadingViewShowsOnTheActivityAfterANonActivityCaller() {
        // The first call passes the application context, which is not an activity; the second
        // call, with the activity, must still put the dialog there.
        LoadingDialog.showLoading(activity.getApplicationContext(), R.style.fade_in_out_animation, "Loading", false);
        LoadingDialog.showLoading(activity, R.style.fade_in_out_animation, "Loading", false);
        assertTrue(LoadingDialog.isLoading());
        // A dialog's context wraps the activity, so getBaseContext unwraps it for the identity
        // check.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    /** A business error from the server that carries a message but no code. */
    private static SSError codeless() {
        // Built with a null code; the alerts from it are expected to begin with "Declined".
        return new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeBusiness, null, null, "Declined", null, null);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    /** Types the card on the card screen, presses Next and builds the screen the server's answer opens. */
    private <T extends Activity> ActivityController<T> screenAfterNext(String pan, Class<T> screen) throws Exception {
        SSBindCardActivity cardScreen = startBind(SSBindCardActivity.class);
        typeCard(cardScreen, pan, NEXT_YEAR_DECEMBER, "123");
        press(cardScreen.findViewById(R.id.bindcard_btn_next));
        // Waits for the kit's server round trip to start the next activity; getNextStartedActivity
        // then consumes that intent.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Returns the controller, so tests can pause, resume or destroy the screen.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** bindCard as a host app calls it, with a fresh listener; returns the screen it opens. */
    private <T extends Activity> T startBind(Class<T> screen) throws Exception {
        // A fresh listener per binding, so earlier events do not leak into later checks.
        listener = new HostListener(activity, "M-1", url);
        SSMobileWalletKit.bindCard(activity, "M-1", design(activity), listener);
        return startNext(activity, screen);
    }

    /** The card.io scanner the scan screen started (for a result, else receiveResult finds no request). */
    private static Intent scannerOf(SSCardIOActivity scanScreen) {
        Intent scanner = shadowOf(scanScreen).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scanner.getComponent().getClassName());
        return scanner;
    }

    /** The OTP screen the server's pac opens after the card is typed and Next pressed. */
    private SSOTPActivity otpScreenFor(String pan) throws Exception {
        return screenAfterNext(pan, SSOTPActivity.class).get();
    }

    /** Enters the code and presses submit; returns the error dialog's message, or null once the screen closes. */
    private String submit(SSOTPActivity otp, String code) throws Exception {
        ((EditText) otp.findViewById(R.id.otp_pin_entry)).setText(code);
        press(otp.findViewById(R.id.otp_btn_otp));
        // Waits for either outcome: an alert showing, or dismissScreen among the listener's events
        // once the binding ends.
        waitUntil(() -> shownAlert() != null || listener.events.contains("dismissScreen"));
        return shownAlert() == null ? null : shadowOf(shownAlert()).getMessage().toString();
    }

    private String wrongCode(String pac) {
        // Adds one to the right code and wraps within six digits, keeping leading zeros: 999999
        // gives 000000, 000041 gives 000042.
        return String.format("%06d", (Integer.parseInt(server.otpFor(pac)) + 1) % 1000000);
    }

    /**
     * Presses an enabled button a second after the last press: the screens ignore presses within
     * a second by the wall clock, which Robolectric's idleFor does not move.
     */
    private void press(View button) throws Exception {
        waitUntil(() -> System.currentTimeMillis() - lastPress >= 1000);
        // Fails at once if the button is disabled, rather than letting the click do nothing.
        assertTrue(button.isEnabled());
        button.performClick();
        // Stamped after the click, so the next press waits a full second from it.
        lastPress = System.currentTimeMillis();
    }

    /** Clears the three fields, types each key as a keyboard would, then taps outside them. */
    private static void fill(SSBindCardActivity cardScreen, String pan, String expiry, String cvv) {
        int[] ids = {R.id.bindcard_txt_card_no, R.id.bindcard_txt_card_expired, R.id.bindcard_txt_card_cvv};
        String[] values = {pan, expiry, cvv};
        for (int i = 0; i < ids.length; i++) {
            EditText field = cardScreen.findViewById(ids[i]);
            // Each field gets focus before its text changes, as it would when a user taps into it.
            field.requestFocus();
            field.setText("");
            for (char key : values[i].toCharArray()) {
                // Appending one character at a time runs the field's text handling per key, so
                // formatting such as the spaces every four digits builds up as it does while
                // typing.
                field.getText().append(key);
            }
        }
        // The tap outside the fields goes to the view with id bindcard_btn_mask; state is read
        // only after it.
        cardScreen.findViewById(R.id.bindcard_btn_mask).performClick();
    }

    /** The error labels shown and whether Next is enabled. */
    private static String state(SSBindCardActivity cardScreen) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.bindcard_lbl_card_no_error, R.id.bindcard_lbl_card_expired_error, R.id.bindcard_lbl_card_cvv_error}) {
            TextView label = cardScreen.findViewById(id);
            if (label.getVisibility() == View.VISIBLE) {
                // Visible labels are joined with ", " in field order (number, expiry, CVV), e.g.
                // "[" + pan + ", " + cvv + "] next=false".
                shown.append(shown.length() > 0 ? ", " : "").append(label.getText());
            }
        }
        return "[" + shown + "] next=" + cardScreen.findViewById(R.id.bindcard_btn_next).isEnabled();
    }

    private static String text(Activity screen, int id) {
        // EditText extends TextView, so this reads the input fields as well as labels.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
