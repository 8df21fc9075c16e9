package com.pelteria.cafe.dphwalletmobilesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.com.elnefen.SSMobileAndroidUtilEngine.ui.UIUtil;

import org.junit.Assert;

/**
 * Dialog for display loading view
 */
public final class LoadingViewDialog extends Dialog {
    /**
     * Only one dialog is kept. It is cleared on stop and in stopLoadingView, so the next start
     * builds a new dialog for the new context.
     */
    private static LoadingViewDialog instance = null;
    private Context parentContext = null;
    private ViewLoadingLayout viewLoadingLayout = null;
    private int windowAnimationStyleID = 0;

    private static final String DEFAULT_LOADING_MSG = "Loading ...";
    /**
     * Static, so the back-key setting applies to whichever dialog is current. Every
     * startLoadingView and stopLoadingView overwrites it.
     */
    private static boolean isAllowBackCancel = false;

    public static boolean isAllowBackCancel() {
        return isAllowBackCancel;
    }

    public static void setAllowBackCancel(boolean isAllowBackCancel) {
        LoadingViewDialog.isAllowBackCancel = isAllowBackCancel;
    }

    /**
     * Constructor
     *
     * @param context - parent context
     */
    private LoadingViewDialog(Context context) {
        // The translucent, title-less theme lets the dimmed layout cover the caller's screen.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // Fails if a second dialog is built while one is still registered; getInstance constructs
        // only when instance is null.
        Assert.assertTrue("Duplication of singleton instance", instance == null);

        // keep the parent's caller context
        this.parentContext = context;

        // No title
        setCancelable(false);
        // Window features must be requested before setContentView, which runs below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // we only explicitly change the width, leave heigh as is
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is forced to full screen; height keeps the theme's value.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // New view loading layout
        this.viewLoadingLayout = new ViewLoadingLayout(parentContext);

        // Set the content view to show the loading message at center pane
        setContentView(viewLoadingLayout);
    }

    /** Singleton class, return instance of this class */
    public static final LoadingViewDialog getInstance(Context context) {
        // Returns the existing dialog even when a different context is passed, unless its activity
        // has finished. The context matters only when no dialog exists.
        if ((instance != null) && (instance.parentContext != context)
                && (instance.parentContext instanceof Activity)
                && (((Activity) instance.parentContext).isFinishing()
                        || ((Activity) instance.parentContext).isDestroyed())) {
            instance = null;
        }
        if (instance == null) {
            instance = new LoadingViewDialog(context);
        }

        return instance;
    }

    /** *************************************************************************************** */
    // ***
    // *** Overide Diolog callback methods
    // ***
    /** *************************************************************************************** */
    @Override
    public void onStart() {
        // The animation is applied here, so windowAnimationStyleID must be set before show() to
        // take effect.
        super.onStart();

        // Use the window animation for this dialog
        getWindow().setWindowAnimations(this.windowAnimationStyleID);
    }

    @Override
    public void onStop() {
        // Clearing the singleton on stop makes the next getInstance build a fresh dialog rather
        // than reuse a stopped one.
        super.onStop();

        // clean the dialog instance once it stopped
        instance = null;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing unless the caller allowed it; the dialog itself is not cancelable.
        // When allowed, the activity handles back first, then the dialog is dismissed.
        if (LoadingViewDialog.isAllowBackCancel()) {
            Activity activity = ((Activity) instance.parentContext);
            if (activity != null) {
                activity.onBackPressed();
            }

            // re-call stop loading view
            LoadingViewDialog.stopLoadingView();
        }
    }

    // *****************************************************************************************
    //
    // General window/view related management methods
    //
    // *****************************************************************************************

    /**
     * Update the loading view dialog message - For use by the caller of the dialog instance to
     * update the display message
     *
     * @param message string to update the loading view message
     */
    public static void updateLoadingViewMessage(String message) {
        // Ignored when no dialog exists. Otherwise getInstance returns the current dialog, not a
        // new one.
        if (instance != null) {
            LoadingViewDialog loadingViewDialog =
                    LoadingViewDialog.getInstance(instance.parentContext);
            if ((loadingViewDialog.viewLoadingLayout != null)
                    && (loadingViewDialog.viewLoadingLayout.getTvLoadingMsg() != null)) {
                // update the loading message
                loadingViewDialog.viewLoadingLayout.getTvLoadingMsg().setText(message);
            }
        }
    }

    /**
     * Start loading view with standard message "loading"
     *
     * @param context
     */
    public static void startLoadingView(Context context, int windowAnimationStyleID) {
        // Each start resets back-cancel to false; only the four-argument form can enable it.
        LoadingViewDialog.setAllowBackCancel(false);
        LoadingViewDialog.getInstance(context)
                .startLoading(context, windowAnimationStyleID);
    }

    /**
     * Start loading view with Dialog context and message
     *
     * @param context
     * @param message
     */
    public static void startLoadingView(
            Context context, int windowAnimationStyleID, String message) {
        LoadingViewDialog.setAllowBackCancel(false);
        LoadingViewDialog.getInstance(context)
                .startLoading(context, windowAnimationStyleID, message);
    }

    /**
     * Start loading view with Dialog context and message
     *
     * @param context
     * @param allowBackCancel allow cancel loading view via back button.
     */
    public static void startLoadingView(
            Context context, int windowAnimationStyleID, String message, boolean allowBackCancel) {
        // Set before the dialog is fetched, so onBackPressed sees the new value for this showing.
        LoadingViewDialog.setAllowBackCancel(allowBackCancel);
        LoadingViewDialog.getInstance(context)
                .startLoading(context, windowAnimationStyleID, message);
    }

    /** Stop loading view with Dialog context */
    public static void stopLoadingView() {
        LoadingViewDialog.setAllowBackCancel(false);
        if (instance != null) {
            Context context = instance.parentContext;
            if (context != null) {
                LoadingViewDialog loadingViewDialog =
                        LoadingViewDialog.getInstance(context);
                // dismiss() is called only when the dialog is showing, but the singleton is
                // dropped either way if its context is non-null.
                if (loadingViewDialog.isShowing()) {
                    loadingViewDialog.dismiss();
                }

                instance = null;
            }
        }
    }

    /** Check whether the loading view dialog is showing */
    public static boolean isLoadingViewShowing() {
        boolean bResult = false;
        // With no current dialog this reports false without building one.
        if (instance != null) {
            LoadingViewDialog loadingViewDialog =
                    LoadingViewDialog.getInstance(instance.parentContext);
            bResult = loadingViewDialog.isShowing();
        }

        return bResult;
    }

    /** *************************************************************************************** */
    // ***
    // *** Loading view - can be some particular GUI
    // ***
    /** *************************************************************************************** */
    private class ViewLoadingLayout extends RelativeLayout {
        /** parent caller context */
        private Context layoutContext = null;

        /* Controls */
        private TextView tvLoadingMsg = null;
        private ProgressBar progressBarLoading = null;

        /** ************************************************************************************* */
        // ***
        // *** constants
        // ***
        /** ************************************************************************************* */

        private static final int ID_TEXTVIEW_LOADING_MSG = 1001; // any value that be unique in the
        // view

        public TextView getTvLoadingMsg() {
            return tvLoadingMsg;
        }

        public ViewLoadingLayout(Context context) {
            super(context);

            this.layoutContext = context;

            initUI();
        }

        public ViewLoadingLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            this.layoutContext = context;

            initUI();
        }

        public ViewLoadingLayout(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.layoutContext = context;

            initUI();
        }

        /** Init the controls in the loading panel */
        private void initUI() {
            // setting of loading panel
            RelativeLayout.LayoutParams relParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            this.setLayoutParams(relParams);
            this.setGravity(Gravity.CENTER);
            // ARGB value: black with alpha 0x98 (152 of 255, about 60% opaque) to dim the screen
            // behind.
            this.setBackgroundColor(Color.parseColor("#98000000"));

            // relative params of controls
            relParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relParams.addRule(RelativeLayout.CENTER_VERTICAL);

            tvLoadingMsg = new TextView(layoutContext);
            // The id lets the progress bar's ABOVE rule refer to this text view.
            tvLoadingMsg.setId(ID_TEXTVIEW_LOADING_MSG);
            tvLoadingMsg.setLayoutParams(relParams);
            tvLoadingMsg.setText(DEFAULT_LOADING_MSG);
            tvLoadingMsg.setTextColor(Color.WHITE);
            tvLoadingMsg.setTypeface(null, Typeface.BOLD);
            tvLoadingMsg.setTextSize(15);

            this.addView(tvLoadingMsg);

            // progressBarLoading members
            relParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Places the spinner over the message; the 25dp bottom margin adds the gap between
            // them.
            relParams.addRule(RelativeLayout.ABOVE, ID_TEXTVIEW_LOADING_MSG);
            relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relParams.setMargins(
                    0, 0, 0, (int) UIUtil.dpToPixels(layoutContext, 25)); // 25dp below
            progressBarLoading =
                    new ProgressBar(
                            layoutContext, null, android.R.attr.progressBarStyle);
            progressBarLoading.setLayoutParams(relParams);

            this.addView(progressBarLoading);
        }
    }

    /**
     * Display the loading view dialog
     *
     * @param context
     */
    private void startLoading(Context context, int windowAnimationStyleID) {
        LoadingViewDialog.getInstance(context).windowAnimationStyleID =
                windowAnimationStyleID;
        LoadingViewDialog.getInstance(context).show();
    }

    /**
     * Display the loading view dialog with message
     *
     * @param context - caller context
     * @param displayMsg - message to display
     */
    private void startLoading(Context context, int windowAnimationStyleID, String displayMsg) {
        // Shows only for a live Activity. With any other context, or a finishing activity, nothing
        // is shown and the message is not set.
        if ((context instanceof Activity) && (!((Activity) context).isFinishing())) {
            LoadingViewDialog loadingViewDialog = LoadingViewDialog.getInstance(context);
            if ((loadingViewDialog.viewLoadingLayout != null)
                    && (loadingViewDialog.viewLoadingLayout.getTvLoadingMsg() != null)) {
                // update the loading message
                loadingViewDialog.viewLoadingLayout.getTvLoadingMsg().setText(displayMsg);
            }

            // Set before show() because onStart reads it.
            loadingViewDialog.windowAnimationStyleID = windowAnimationStyleID;
            loadingViewDialog.show();
        }
    }
}
