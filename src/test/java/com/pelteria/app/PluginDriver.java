package com.pelteria.app;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.ui.SSACSActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSBindCardActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSOTPActivity;

import org.robolectric.Robolectric;

import walletserver.WalletServer;

/**
 * Plays Dart's side of the app for the tests and the start example: the server stand-in on
 * 127.0.0.1, MainActivity built as the app starts, calls sent on the plug-in's channel and the
 * card screens driven as a user would.
 */
final class PluginDriver {

    final WalletServer server = new WalletServer(APP_KEY);
    final String url;
    final MainActivity activity;

    PluginDriver() throws Exception {
        resetKit();
        grantLocation();
        url = server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void stop() {
        server.stop();
    }

    /** Sends the call (arguments as name, value pairs) on the main thread, as Flutter delivers it. */
    Answer send(String method, String... nameValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            arguments.put(nameValues[i], nameValues[i + 1]);
        }
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().send("dphwalletmobilesdk", new MethodCall(method, arguments), answer);
        return answer;
    }

    JsonObject call(String method, String... nameValues) throws InterruptedException {
        return send(method, nameValues).get();
    }

    /** DPHBindCard, then the card entry screen and the OTP screen or (PAN starting "5") the 3-D Secure page. */
    JsonObject bindThroughScreens(String memberId, String pan) throws InterruptedException {
        Answer answer = send("DPHBindCard", "memberId", memberId);
        SSBindCardActivity cardScreen = next(SSBindCardActivity.class);
        typeCard(cardScreen, pan, NEXT_YEAR_DECEMBER, "123");
        cardScreen.findViewById(R.id.bindcard_btn_next).performClick();
        if (pan.startsWith("5")) {
            passAcsPage(next(SSACSActivity.class));
        } else {
            enterOtp(next(SSOTPActivity.class), server);
        }
        return answer.get();
    }

    private <T extends Activity> T next(Class<T> screen) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return startNext(activity, screen);
    }

    /** Dart's end of one call: the plug-in's answer, or what the channel said instead. */
    static final class Answer implements MethodChannel.Result {
        volatile Object value;

        @Override public void success(Object result) { value = result; }
        @Override public void error(String code, String message, Object details) { value = "error " + code + " " + message; }
        @Override public void notImplemented() { value = "notImplemented"; }

        /** Waits for the answer and parses it; fails unless it is a JSON object. */
        JsonObject get() throws InterruptedException {
            waitUntil(() -> value != null);
            assertTrue("answer: " + value, value instanceof String && ((String) value).startsWith("{"));
            return JsonParser.parseString((String) value).getAsJsonObject();
        }
    }
}
