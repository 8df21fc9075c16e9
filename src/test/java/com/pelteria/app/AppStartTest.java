/*
 * Starts MainActivity through PluginDriver, which resets the kit, then sends DPHBarCode with an
 * empty memberId and no DPHinit first. The answer must wait until the kit's error dialog is
 * dismissed, then report failure with code 9002 naming memberId.
 */
package com.pelteria.app;

import static my.com.elnefen.SSMobileWalletKit.WalletTestSupport.pressAlertButton;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start registers the plug-in: its channel answers, here with the kit's 9002 error. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private PluginDriver dart;

    @After
    public void tearDown() {
        dart.stop();
    }

    @Test
    public void startRegistersThePluginChannel() throws Exception {
        dart = new PluginDriver();
        PluginDriver.Answer answer = dart.send("DPHBarCode", "memberId", "", "cardId", "C-1");
        // value stays null until the plug-in replies, so null here shows the reply is held back
        // while the dialog is open.
        assertNull("answered before the kit's error dialog", answer.value);
        pressAlertButton();
        JsonObject barcode = answer.get();
        assertEquals("DPHBarCode", barcode.get("Lag").getAsString());
        assertFalse(barcode.get("success").getAsBoolean());
        String message = barcode.get("message").getAsString();
        assertTrue(message, message.contains("[9002]") && message.contains("memberId"));
    }
}
