package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.AndroidDeviceUtil;
import my.com.elnefen.SSMobileAndroidUtilEngine.ui.UIUtil;

import org.junit.Assert;

/**
 * This is a public field for external interfaces to show/dismiss the loading view. This class implement Singleton
 * pattern.
 */
public final class LoadingDialog extends Dialog {
    /**
     * The one shared dialog. hideLoading and onStop clear it, so the next show builds a new dialog
     * with the caller's context.
     */
    private static LoadingDialog instance = null;

    /**
     * This is the first caller's context. Later contexts are ignored while the dialog shows, and
     * onBackPressed casts it to Activity.
     */
    private Context context;
    private LoadingView contentView;

    private int animationStyle;

    private static final String LOADING_MESSAGE = "Loading ...";
    /**
     * A back press reaches the activity and hides the dialog only when this is true. Every show
     * method except showLoading resets it to false.
     */
    private static boolean allowBackCancel = false;

    /**
      * Handle private constructor. We need to restrict the class LoadingDialog
      * responses to warn off other classes to operate from all other class, and only can access via getInstance()
      */
    private LoadingDialog(Context context) {
        // The translucent theme lets the screen beneath show through the dim LoadingView backdrop.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // Assert is use to ensure the instance is not existing! Check by parsing false to trigger the alert
        // in order to prevent duplicate singleton instance
        Assert.assertTrue("Duplication of singleton instance", instance == null);

        this.context = context;

        // Back does not dismiss the dialog by itself, so onBackPressed decides what happens.
        setCancelable(false);

        // remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // stretch the dialog to the full width
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        // Content is set only after requestWindowFeature, because Android rejects window features
        // once content has been added.
        contentView = new LoadingView(context);
        setContentView(contentView);
    }

    /**
     * Only the show and hide methods set this flag. Showing or hiding the window does not change
     * it.
     */
    public static void setAllowBackCancel(boolean isAllowBackCancel) {
        allowBackCancel = isAllowBackCancel;
    }

    public static boolean isAllowBackCancel(){
        return allowBackCancel;
    }

    /*
       @getInstance() are using to return the only reference instance of this class.
    */
    public static final LoadingDialog getInstance(Context context) {
        // Singleton: if already initialized, then you don't want to do it again
        // If instance is a Null Pointer (the first time calling the function), then create an instance for this class.
        // this prevents to create new object everytime calling this method
        // A dialog that is not showing is built again for another context, so one made for a
        // context that could not show it is not reused
        if ((instance != null) && (instance.context != context) && !instance.isShowing()) {
            instance = null;
        }
        if (instance == null){
            // We only create the instance if it's the first time
            instance = new LoadingDialog(context);
        }

        // Only return the instance since we only create instance for the first time
        return instance;
    }

    /**
     * The view keeps whatever message it already holds, and back presses are ignored.
     */
    public static void showWithAnimation(Context context, int animationStyle) {
        setAllowBackCancel(false);
        LoadingDialog.getInstance(context).showWithAnimationStyle(context, animationStyle);
    }

    /**
     * This behaves like showLoading with allowBackCancel false, so back presses are ignored.
     */
    public static void showWithMessage(Context context, int animationStyle, String message) {
        setAllowBackCancel(false);
        LoadingDialog.getInstance(context).displayWithMessage(context, animationStyle, message);
    }

    /**
     * With allowBackCancel true, a back press is passed to the activity and also closes the dialog.
     */
    public static void showLoading(Context context, int animationStyle, String message, boolean allowBackCancel)
    {
        setAllowBackCancel(allowBackCancel);
        LoadingDialog.getInstance(context).displayWithMessage(context, animationStyle, message);
    }

    /**
     * This never creates a dialog. With no instance the answer is false.
     */
    public static boolean isLoading() {
        if (instance == null) return false;
        return LoadingDialog.getInstance(instance.context).isShowing();
    }

    /**
     * Dropping the instance after dismiss means a later show is bound to the new caller's context,
     * not an activity that may have finished.
     */
    public static void hideLoading() {
        setAllowBackCancel(false);
        if ((instance != null) && (instance.context != null)) {
            LoadingDialog loadingDialog = LoadingDialog.getInstance(instance.context);
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            instance = null;
        }
    }

    /**
     * Nothing happens when no dialog exists, and the text is not kept for a later show.
     */
    public static void setMessage(String message) {
        if (instance == null) return;

        LoadingDialog loadingDialog = LoadingDialog.getInstance(instance.context);
        if ((loadingDialog.contentView != null) && (loadingDialog.contentView.getMessageView() != null)) {
            loadingDialog.contentView.getMessageView().setText(message);
        }
    }


    @Override
    public void onBackPressed() {
        // When the flag is false, back is swallowed, since the dialog is not cancelable.
        if (LoadingDialog.isAllowBackCancel()) {
            Activity activity = (Activity) instance.context;
            if (activity != null) {
                activity.onBackPressed();
            }
            // hideLoading runs after forwarding, so the dialog goes away even if the activity
            // stays.
            LoadingDialog.hideLoading();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The style is applied here because animationStyle is set just before show(), which
        // triggers onStart.
        getWindow().setWindowAnimations(animationStyle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any stop, including a dismiss, forgets the instance, so getInstance creates a fresh one.
        instance = null;
    }

    private void showWithAnimationStyle(Context context, int animationStyle) {
        LoadingDialog.getInstance(context).animationStyle = animationStyle;
        LoadingDialog.getInstance(context).show();
    }

    private void displayWithMessage(Context context, int animationStyle, String message) {
        // only shown for an activity that is still alive
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            // Showing on a non-activity context or a finishing activity would have no valid window
            // token, so the call is dropped.
            return;
        }

        // This returns the existing instance. The context only matters when no instance is showing.
        LoadingDialog loadingDialog = LoadingDialog.getInstance(context);
        if ((loadingDialog.contentView != null) && (loadingDialog.contentView.getMessageView() != null)) {
            loadingDialog.contentView.getMessageView().setText(message);
        }

        // This must come before show() so that onStart picks it up.
        loadingDialog.animationStyle = animationStyle;
        loadingDialog.show();
    }

    /**
     * A full-screen dimmed overlay with a spinner above a centred message.
     */
    private class LoadingView extends RelativeLayout {
        private Context context;

        private TextView messageView;
        private ProgressBar progressBar;

        /**
         * The spinner's ABOVE rule refers to the message view through this id.
         */
        private static final int TEXT_VIEW_ID = 1001;

        public LoadingView(Context context) {
            super(context);
            this.context = context;
            initLayout();
        }

        public LoadingView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            initLayout();
        }

        public LoadingView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.context = context;
            initLayout();
        }

        /**
          * initLayout(): handle centralized progress dialog
          * provide customized loading message
          */
        private void initLayout() {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setLayoutParams(layoutParams);
            setGravity(Gravity.CENTER);
            // In ARGB, alpha 0x98 is 152/255, so the backdrop is black at about 60% opacity.
            setBackgroundColor(Color.parseColor("#98000000"));

            RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            messageParams.addRule(CENTER_VERTICAL);

            messageView = new TextView(context);
            messageView.setId(TEXT_VIEW_ID);
            messageView.setLayoutParams(messageParams);

            messageView.setText(LOADING_MESSAGE);
            messageView.setTextColor(Color.WHITE);
            messageView.setTypeface(null, Typeface.BOLD);
            messageView.setTextSize(15.0F);

            // Make sure the message is visible
            addView(messageView);

            RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressBarParams.addRule(ABOVE, TEXT_VIEW_ID);
            progressBarParams.addRule(CENTER_HORIZONTAL);
            // This leaves a 25dp gap between the spinner and the message, converted to pixels for
            // this screen.
            progressBarParams.setMargins(0, 0, 0, (int) UIUtil.dpToPixels(context, 25.0F));

            double deviceWidth = AndroidDeviceUtil.getDeviceScreenInfo(context, 1300);
            // Below 360 the standard spinner is used, otherwise the large one.
            if (deviceWidth < 360.0) {
                // smaller spinner on narrow screens
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            } else {
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            }
            progressBar.setLayoutParams(progressBarParams);
            addView(progressBar);
        }

        public TextView getMessageView() {
            return messageView;
        }
    }
}
