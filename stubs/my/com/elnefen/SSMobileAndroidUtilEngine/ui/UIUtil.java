/* Stand-in for the maker's Android util library (not served): small UI helpers. */
package my.com.elnefen.SSMobileAndroidUtilEngine.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * UI helpers.
 */
public class UIUtil {

    private UIUtil() {}

    /**
     * Hides the soft keyboard from the focused view, or from the window's decor view when nothing
     * has focus.
     */
    public static void dismissKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * @return dp converted to pixels for the context's display
     */
    public static float dpToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
