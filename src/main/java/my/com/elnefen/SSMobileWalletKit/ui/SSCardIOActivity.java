package my.com.elnefen.SSMobileWalletKit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * Starts card.io's scanner with the options CardScanManager put in the intent, and tells the
 * delegate how the scan ended: a card, manual entry, back, or no scanner on this device.
 * card.io 5.5.1 has no extra for the top bar design extras, Intent_Design_Img_Logo or
 * Intent_Allow_Freely_Rotating_Card_Guide, so those are not passed on.
 */
public class SSCardIOActivity extends Activity {

    private static final int REQUEST_CODE_SCAN = 1000;

    private static SSCardIODelegate delegate;

    public interface SSCardIODelegate {
        void ssCardIODelegateBtnBackIsPressed();

        void ssCardIODelegateManualEntryIsPressed();

        void ssCardIODelegateDidFinishScanCard(CreditCard scanResult);

        void ssCardIODelegateDidReceivedError();
    }

    public static void setDelegate(SSCardIODelegate delegate) {
        SSCardIOActivity.delegate = delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated screen is still waiting for the scanner it started.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Intent scanIntent = new Intent(this, CardIOActivity.class)
                    .putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, intent.getBooleanExtra("Intent_Require_Expiry", false))
                    .putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, intent.getBooleanExtra("Intent_Scan_Expiry", true))
                    .putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, intent.getStringExtra("Intent_Scan_Instructions"))
                    .putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, intent.getBooleanExtra("Intent_Keep_Application_Theme", false))
                    .putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, intent.getBooleanExtra("Intent_Return_Card_Image", false))
                    .putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, intent.getBooleanExtra("Intent_Hide_CardIO_Logo", false))
                    .putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, intent.getBooleanExtra("Intent_Use_CardIO_Logo", false))
                    .putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, intent.getIntExtra("Intent_Guide_Color", 0))
                    .putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, intent.getBooleanExtra("Intent_Suppress_Confirmation", false));
            startActivityForResult(scanIntent, REQUEST_CODE_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            delegate.ssCardIODelegateDidFinishScanCard((CreditCard) data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT));
        } else if (resultCode == CardIOActivity.RESULT_ENTRY_CANCELED) {
            // card.io's own entry form was left: the card is typed on the kit's screen instead.
            delegate.ssCardIODelegateManualEntryIsPressed();
        } else if (resultCode == CardIOActivity.RESULT_SCAN_NOT_AVAILABLE) {
            delegate.ssCardIODelegateDidReceivedError();
        } else {
            delegate.ssCardIODelegateBtnBackIsPressed();
        }

        finish();
    }
}
