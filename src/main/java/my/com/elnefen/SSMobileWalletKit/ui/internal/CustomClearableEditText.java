/*
 * EditText that shows a clear icon as its end compound drawable. updateClearIcon runs on every
 * focus or text change and keeps the other three drawables as they are. onTouchEvent consumes
 * touches that fall within the icon's width at the right edge and clears the text when the finger
 * lifts. No icon ever appears until setClearIconAndBackground has been called.
 */
package my.com.elnefen.SSMobileWalletKit.ui.internal;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Text field with a clear icon at its end, shown while it has focus and text; a tap on the icon
 * clears the text. Focus changes are reported with this field as the view.
 */
public class CustomClearableEditText extends EditText {

    /**
     * onFocusChanged calls this only after the icon has been updated for the new focus state.
     */
    public interface OnClearableFocusChangeListener {
        void onFocusChange(View v, boolean hasFocus);
    }

    private Drawable clearIcon;
    private OnClearableFocusChangeListener focusChangeListener;

    public CustomClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClearIconAndBackground(Drawable clearIcon, Drawable background) {
        this.clearIcon = clearIcon;
        // Bounds are needed because setCompoundDrawables uses them as given. Without them the icon
        // would draw at zero size, and the touch test in onTouchEvent would use a width of 0.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setBackground(background);
        // Applies the icon at once to the current focus and text, with no wait for the next
        // change.
        updateClearIcon();
    }

    public void setCustomClearableEditTextOnFocusChangeListener(OnClearableFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(this, focused);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the clear icon only
        // while it is shown.
        Drawable shownIcon = getCompoundDrawables()[2];
        // Example: width 400, right padding 16 and an icon 48 wide give a hit zone of x >= 336.
        if (shownIcon != null && event.getX() >= getWidth() - getPaddingRight() - shownIcon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            // DOWN and MOVE inside the zone are also consumed, so the field never handles that
            // gesture, but only UP clears the text.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // Called from the constructor through onTextChanged, before the icon is set.
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        // Example: a focused field holding "4" shows the icon, and the same field empty or
        // unfocused hides it.
        boolean visible = hasFocus() && length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearIcon : null, drawables[3]);
    }
}
