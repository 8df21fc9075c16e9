/*
 * Routes card capture between the card.io-based scanner screen and the manual bind-card screen,
 * and acts as the delegate for both, so their button and result callbacks come back here.
 * checkCameraAndScan picks the path: the scanner only when camera permission is granted and the
 * page-size check passes, and the bind-card screen otherwise. Scan results become a CardDetails
 * that prefills the bind-card screen. Scanner errors, the manual-entry button and any exception
 * while building the scan intent all open an empty bind-card screen. Both screens are launched
 * from the parent activity in KitState's design, which must already be set.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import io.card.payment.CardIOApplicationState;
import io.card.payment.CreditCard;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.PermissionUtil;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletKit;
import my.com.elnefen.SSMobileWalletKit.ui.SSBindCardActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSCardIOActivity;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;

import org.junit.Assert;

public class CardScanManager implements SSCardIOActivity.SSCardIODelegate, SSBindCardActivity.SSBindCardDelegate {
    /**
     * Shared instance; volatile so that the double-checked null test in getInstance sees a fully
     * built object from another thread.
     */
    private static volatile CardScanManager instance;

    /**
     * Direct construction while an instance exists fails the JUnit assertion with an
     * AssertionError; clearInstance must run first to allow a fresh one.
     */
    public CardScanManager() {
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    public static final CardScanManager getInstance() {
        if (instance == null) {
            // The second null test inside the lock stops two threads that both passed the first
            // test from each building an instance, which would also fail the constructor assertion
            // for the second.
            synchronized (KitState.class) {
                if (instance == null) {
                    instance = new CardScanManager();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the shared instance so that the next getInstance call builds a new one.
     */
    public static final void clearInstance() {
        instance = null;
    }

    /**
     * Any exception opens the manual-entry screen in place of the scanner.
     */
    private void startCardScan() {
        try {
            // Registered before launch so that the scanner's back, manual-entry, result and error
            // callbacks reach this instance.
            SSCardIOActivity.setDelegate(this);
            String language = UserDataStore.getInstance().getDefaultLocale();


            SSDesignVO design = KitState.getInstance().getDesign();

            //Back button
            CardIOApplicationState.getInstance().setBtnBackStateListDrawable(
                    ((StateListDrawable) design.getParentActivity().getResources().getDrawable(R.drawable.custom_btn_close)));

            int logoRes = R.drawable.logo_cub_eng;
            // Matches are exact and case-sensitive: "zh-Hant" picks the traditional logo, "zh_CN"
            // the simplified one, and any other value, including "zh-CN", the English logo. A null
            // language throws here and ends in manual entry through the catch.
            if (language.equals("zh-Hant")) {
                logoRes = R.drawable.logo_cub;
            } else if (language.equals("zh_CN")) {
                logoRes = R.drawable.logo_cub_cn;
            }

            // The chosen logo is decoded and re-encoded as PNG bytes so that it travels as a
            // byte-array extra; PNG ignores the quality value of 100.
            Bitmap logoImage = BitmapFactory.decodeResource(design.getParentActivity().getResources(), logoRes);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            logoImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] logoImageBytes = stream.toByteArray();

            int guideColor = ContextCompat.getColor(design.getParentActivity(), R.color.ssmobilewalletkit_general_green_text);

            // Keys must match the names SSCardIOActivity reads. The guide colour is sent as an int
            // already resolved from the kit's green text colour.
            Intent scanIntent = new Intent(design.getParentActivity(), SSCardIOActivity.class)
                    .putExtra("Intent_Require_Expiry", true)
                    .putExtra("Intent_Scan_Expiry", true)
                    .putExtra("Intent_Scan_Instructions", "")
                    .putExtra("Intent_Keep_Application_Theme", true)
                    .putExtra("Intent_Return_Card_Image", true)
                    .putExtra("Intent_Hide_CardIO_Logo", true)
                    .putExtra("Intent_Use_CardIO_Logo", true)
                    .putExtra("Intent_Guide_Color", guideColor)
                    .putExtra("Intent_Suppress_Confirmation", true)
                    .putExtra("Intent_Allow_Freely_Rotating_Card_Guide", false)
                    .putExtra("Intent_Design_Img_Logo", logoImageBytes);

            // Top-bar extras are added only when a top-bar design exists; otherwise the scanner
            // gets just the base extras above.
            if (null != design.getTopBarDesign()) {
                scanIntent.putExtra("Intent_Design_Nav_Bar_Bg_Color", design.getTopBarDesign().getColor());

                // A custom view takes the place of the title text, as in applyDesign. It must be a
                // BitmapDrawable, or the cast throws and the catch falls back to manual entry.
                if (null != design.getTopBarDesign().getCustomView()) {
                    Bitmap topBarImage = ((BitmapDrawable) design.getTopBarDesign().getCustomView()).getBitmap();
                    ByteArrayOutputStream streamImage = new ByteArrayOutputStream();
                    topBarImage.compress(Bitmap.CompressFormat.PNG, 100, streamImage);
                    byte[] byteArray = streamImage.toByteArray();
                    scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Custom_View", byteArray);
                } else {
                    // Title text, colour, size and family are each added only when present, so a
                    // missing part sends no key rather than a null value.
                    if (null != design.getTopBarDesign().getTitle()) {
                        scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text", design.getTopBarDesign().getTitle().getText());
                        if (null != design.getTopBarDesign().getTitle().getFont()) {
                            scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text_Color", design.getTopBarDesign().getTitle().getFont().getColor());
                            if (null != design.getTopBarDesign().getTitle().getFont().getSize()) {
                                scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text_Size", design.getTopBarDesign().getTitle().getFont().getSize());
                            }
                            if (null != design.getTopBarDesign().getTitle().getFont().getFamilyName()) {
                                scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text_Font", design.getTopBarDesign().getTitle().getFont().getFamilyName());
                            }
                        }
                    }
                }
                // The back icon is sent whichever title option was used, and it has the same
                // BitmapDrawable requirement.
                if (null != design.getTopBarDesign().getBackButtonImageView()) {
                    Bitmap backIcon = ((BitmapDrawable) design.getTopBarDesign().getBackButtonImageView()).getBitmap();
                    ByteArrayOutputStream streamImageBack = new ByteArrayOutputStream();
                    backIcon.compress(Bitmap.CompressFormat.PNG, 100, streamImageBack);
                    byte[] byteArrayBack = streamImageBack.toByteArray();
                    scanIntent.putExtra("Intent_Design_Nav_Bar_Btn_Back", byteArrayBack);
                }


            }
            KitState.getInstance().getDesign().getParentActivity().startActivity(scanIntent);
        } catch (Exception e) {
            // The card screen opens instead, as when the scanner reports an error.
            getInstance().startBindCard(null);
        }

    }

    /**
     * The permission is only checked here, never requested, so a missing camera grant goes
     * straight to the bind-card screen.
     */
    public void checkCameraAndScan() {
        if (PermissionUtil.check(KitState.getInstance().getDesign().getParentActivity(), Manifest.permission.CAMERA) == PermissionUtil.PermissionState.GRANT) {
            // On API level VANILLA_ICE_CREAM and above, a 16384-byte memory page size sends the
            // user to manual entry. Any other page size, and every lower API level, opens the
            // scanner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                long pageSize = Os.sysconf(OsConstants._SC_PAGE_SIZE);
                if (pageSize == 16384) {
                    getInstance().startBindCard(null);
                } else {
                    getInstance().startCardScan();
                }
            } else {
                getInstance().startCardScan();
            }
        } else {
            getInstance().startBindCard(null);
        }
    }

    @Override
    public void ssCardIODelegateBtnBackIsPressed() {
        // The context held in KitState must be an Activity here, or the cast throws
        // ClassCastException.
        SSMobileWalletKit.cancelBindCard((Activity) KitState.getInstance().getContext());
    }

    @Override
    public void ssCardIODelegateManualEntryIsPressed() {
        getInstance().startBindCard(null);
    }

    @Override
    public void ssCardIODelegateDidFinishScanCard(CreditCard scanResult) {
        // Only values card.io actually reported are copied; anything missing stays at CardDetails'
        // defaults.
        CardDetails cardDetails = new CardDetails();
        if (null != scanResult.cardNumber) {
            cardDetails.setPan(scanResult.cardNumber);
        }

        // The card screen takes MMyy; card.io's year has its century: 3 and 2027 give "0327".
        // Both must be non-zero, or no expiry is passed.
        if (0 != scanResult.expiryMonth && 0 != scanResult.expiryYear) {
            cardDetails.setExpiryDate(String.format(Locale.US, "%02d%02d", scanResult.expiryMonth, scanResult.expiryYear % 100));
        }

        getInstance().startBindCard(cardDetails);

    }

    @Override
    public void ssCardIODelegateDidReceivedError() {
        getInstance().startBindCard(null);
    }

    /**
     * Closes the current bind-card screen, taken from KitState's context, before rechecking the
     * camera, so the new scanner or bind-card screen replaces it instead of stacking above it.
     */
    @Override
    public void ssBindCardDelegateBtnCameraIsPressed() {
        ((Activity) KitState.getInstance().getContext()).finish();
        checkCameraAndScan();
    }

    /**
     * Resolves the configured application locale to a Locale and applies it both as the JVM
     * default and to the given context's resources, with Traditional Chinese as the fallback.
     */
    public void applyLocale(Context context) {

        Locale locale = Locale.TRADITIONAL_CHINESE;
        String currentLanguage = "";
        // A failure reading the config is ignored and leaves the empty string, so the Traditional
        // Chinese default applies.
        try {
            currentLanguage = KitState.getInstance().getConfig().getApplicationLocale();
        } catch (Exception e) {

        }
        if (currentLanguage == null) {
            currentLanguage = "";
        }
        // Comparison is against Locale.toString() and ignores case: "EN" gives English and "zh_cn"
        // gives Simplified Chinese, but "zh-CN" matches nothing and stays Traditional Chinese.
        if (currentLanguage.equalsIgnoreCase(Locale.ENGLISH.toString())) {
            locale = Locale.ENGLISH;
        } else if (currentLanguage.equalsIgnoreCase(Locale.JAPANESE.toString())) {
            locale = Locale.JAPANESE;
        } else if (currentLanguage.equalsIgnoreCase(Locale.KOREAN.toString())) {
            locale = Locale.KOREAN;
        } else if (currentLanguage.equalsIgnoreCase("th") ) {
            locale = new Locale("th");
        } else if (currentLanguage.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.toString())) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }

        // Locale.setDefault changes the default for the whole process, not only for this context.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        context.getResources()
                .updateConfiguration(configuration,
                        context.getResources().getDisplayMetrics());
    }

    /**
     * Disabled buttons are dimmed to 40% opacity and enabled ones are restored to full opacity.
     * enabled must be non-null because it is unboxed.
     */
    public void setButtonEnabled(Button button, Boolean enabled) {
        button.setEnabled(enabled);
        if (enabled) {
            button.setAlpha(1.0f);
        } else {
            button.setAlpha(0.4f);
        }
    }

    /**
     * Rebinds this instance as delegate on each call so that the bind-card screen's camera button
     * comes back here. With null details the screen opens with no prefilled number or expiry.
     */
    private void startBindCard(CardDetails cardDetails) {
        SSBindCardActivity.setDelegate(this);
        Intent bindCardIntent = new Intent(KitState.getInstance().getDesign().getParentActivity(), SSBindCardActivity.class);
        if (null != cardDetails) {
            bindCardIntent.putExtra("BIND_CARD_INTENT_PAC", cardDetails.getPan());
            bindCardIntent.putExtra("BIND_CARD_INTENT_EXPIRY_DATE", cardDetails.getExpiryDate());
        }
        KitState.getInstance().getDesign().getParentActivity().startActivity(bindCardIntent);
    }
}
