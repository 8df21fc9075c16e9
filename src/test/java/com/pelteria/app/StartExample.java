package com.pelteria.app;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.APP_KEY;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import my.com.elnefen.SSMobileWalletKit.WalletTestSupport.LoadedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * README's start example: the server stand-in on 127.0.0.1, the app's MainActivity, and Dart's
 * five plug-in calls for one member with two cards (one bound by OTP, one by 3-D Secure), each
 * answer printed. Fails if an answer is not success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedWebView.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        PluginDriver dart = new PluginDriver();
        try {
            show("DPHinit", dart.call("DPHinit", "applicationKey", APP_KEY, "memberId", "M-42", "url", dart.url));
            String otpCard = show("DPHBindCard", dart.bindThroughScreens("M-42", "4111111111111111")).get("CardID").getAsString();
            String secureCard = show("DPHBindCard", dart.bindThroughScreens("M-42", "5555555555554444")).get("CardID").getAsString();
            show("DPHSyncData", dart.call("DPHSyncData", "memberId", "M-42"));
            show("DPHBarCode", dart.call("DPHBarCode", "memberId", "M-42", "cardId", otpCard));
            show("DPHRemoveCard", dart.call("DPHRemoveCard", "memberId", "M-42", "cardId", secureCard));
            show("DPHSyncData", dart.call("DPHSyncData", "memberId", "M-42"));
        } finally {
            dart.stop();
        }
    }

    private static JsonObject show(String call, JsonObject answer) {
        System.out.println(call + " -> " + answer);
        assertTrue(call + " failed", answer.get("success").getAsBoolean());
        return answer;
    }
}
