/*
 * Drives the plug-in end to end through a fresh PluginDriver per test, whose server tearDown
 * stops. The main test chains DPHinit, two DPHBindCard calls walked through the card screens,
 * DPHSyncData, DPHBarCode and DPHRemoveCard for member M-7, feeding the card ids from earlier
 * answers into later calls. Two smaller tests cover LoadingViewDialog after its activity dies and
 * HTTPHandler posting non-ASCII text.
 */
package com.pelteria.app;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.APP_KEY;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContextWrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelteria.cafe.dphwalletmobilesdk.HTTPHandler;
import com.pelteria.cafe.dphwalletmobilesdk.LoadingViewDialog;

import java.util.Set;
import java.util.TreeSet;

import my.com.elnefen.SSMobileWalletKit.WalletTestSupport.LoadedWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The plug-in's five calls from the app's start, against the server stand-in, one member with two cards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebView.class)
public class PluginJobTest {
    private PluginDriver dart;

    @Before
    public void setUp() throws Exception {
        dart = new PluginDriver();
    }

    @After
    public void tearDown() {
        dart.stop();
    }

    @Test
    public void fiveCallsAnswerThroughTheChannel() throws Exception {
        JsonObject init = dart.call("DPHinit", "applicationKey", APP_KEY, "memberId", "M-7", "url", dart.url);
        assertTrue(init.toString(), init.get("success").getAsBoolean());
        // The answer's key is memberID with a capital D, unlike the memberId argument.
        assertEquals("M-7", init.get("memberID").getAsString());
        // The loading dialog must have shown during init and be gone once its answer came.
        assertTrue("loading view shown while waiting", ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof LoadingViewDialog));
        assertFalse(LoadingViewDialog.isLoadingViewShowing());

        // This PAN does not start with 5, so bindThroughScreens takes it through the OTP screen;
        // the next one does and goes through the 3-D Secure page.
        JsonObject visa = dart.bindThroughScreens("M-7", "4111111111111111");
        assertTrue(visa.toString(), visa.get("success").getAsBoolean());
        // Masking keeps the first six and last four digits: 4111111111111111 becomes
        // 411111******1111.
        assertEquals("411111******1111", visa.get("MaskedPAN").getAsString());
        assertEquals("VISA", visa.get("IssuerName").getAsString());
        String visaId = visa.get("CardID").getAsString();
        JsonObject master = dart.bindThroughScreens("M-7", "5555555555554444");
        assertEquals(master.toString(), "555555******4444", master.get("MaskedPAN").getAsString());
        String masterId = master.get("CardID").getAsString();
        // Sets compare without order, so the sync may list the two cards either way round.
        assertEquals(Set.of(visaId, masterId), cardIds(dart.call("DPHSyncData", "memberId", "M-7")));

        JsonObject barcode = dart.call("DPHBarCode", "memberId", "M-7", "cardId", visaId);
        assertTrue(barcode.toString(), barcode.get("success").getAsBoolean() && barcode.get("BarCode").getAsString().matches("\\d{16}"));
        assertEquals(visaId, barcode.get("CardID").getAsString());

        JsonObject removed = dart.call("DPHRemoveCard", "memberId", "M-7", "cardId", masterId);
        assertTrue(removed.toString(), removed.get("success").getAsBoolean());
        assertEquals(masterId, removed.get("CardID").getAsString());
        assertEquals(Set.of(visaId), cardIds(dart.call("DPHSyncData", "memberId", "M-7")));
    }

    @Test
    public void loadingViewMovesToTheNextActivityOnceTheFirstIsDestroyed() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        LoadingViewDialog.startLoadingView(first.get(), 0);
        // Destroying the first activity leaves its loading dialog on a dead window, so the next
        // start has to build a new dialog on dart.activity.
        first.pause().stop().destroy();
        LoadingViewDialog.startLoadingView(dart.activity, 0);
        // A dialog's context wraps the activity, so getBaseContext unwraps it for the identity
        // check.
        assertSame(dart.activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        assertTrue(LoadingViewDialog.isLoadingViewShowing());
    }

    @Test
    public void postsABodyWithNonAsciiTextWhole() {
        String page = HTTPHandler.getInstance().httpRequest(dart.url + "acs", "TermUrl=term&MD=Café crème", true);
        assertNotNull(page);
        // Passes only if the reply holds the accented text as sent, so a truncated or mis-encoded
        // body fails.
        assertTrue(page, page.contains("Café crème"));
    }

    /**
     * Fails unless the sync succeeded, then gathers each CardList entry's CardID; duplicate ids
     * collapse in the set.
     */
    private static Set<String> cardIds(JsonObject sync) {
        assertTrue(sync.toString(), sync.get("success").getAsBoolean());
        Set<String> ids = new TreeSet<>();
        for (JsonElement card : sync.getAsJsonArray("CardList")) {
            ids.add(card.getAsJsonObject().get("CardID").getAsString());
        }
        return ids;
    }
}
