package my.com.elnefen.SSMobileWalletKit.ui.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Entry field of the 6-digit OTP; the listener hears when the sixth digit is entered.
 */
public class PinEntryEditText extends EditText {

    private static final int PIN_LENGTH = 6;

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence str);
    }

    private OnPinEnteredListener onPinEnteredListener;

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        this.onPinEnteredListener = listener;
    }

    public void reset() {
        setText("");
    }

    /**
     * Gives the field focus and opens the keyboard on it.
     */
    public void focus() {
        requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The listener is null while the constructor sets the initial text.
        if (onPinEnteredListener != null && text.length() == PIN_LENGTH) {
            onPinEnteredListener.onPinEntered(text);
        }
    }
}
