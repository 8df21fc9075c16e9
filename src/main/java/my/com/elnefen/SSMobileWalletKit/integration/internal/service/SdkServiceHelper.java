/*
 * Static helpers for the wallet kit's screens: styling views from an SSDesignVO, running location
 * requests and building localized error messages. applyDesign styles the top bar, background and
 * instruction area, then walks the content layout through label, text-field and button passes that
 * recurse only into LinearLayout and RelativeLayout children. requestLocation saves the callback
 * in KitState, sets KitState's active flag from user and config settings, and starts the
 * Google-provider location handler. Only the first error or wait-for-update event of a request is
 * acted on, and errors pass through handleLocationError, where the active flag chooses between
 * onError and onLocationReady.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.AndroidDeviceUtil;
import my.com.elnefen.SSMobileAndroidUtilEngine.location.LocationProviderType;
import my.com.elnefen.SSMobileAndroidUtilEngine.location.LocationServiceHandler;
import my.com.elnefen.SSMobileAndroidUtilEngine.location.LocationServiceHandlerListener;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.ui.SSACSActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSBindCardActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSOTPActivity;
import my.com.elnefen.SSMobileWalletKit.ui.internal.CustomClearableEditText;
import my.com.elnefen.SSMobileWalletKit.vo.SSButton;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;

public class SdkServiceHelper {

    /**
     * Static, so it is shared by all requests. It makes only the first error or wait-for-update
     * event of a request count, and each requestLocation call resets it to false.
     */
    private static boolean locationHandled;

    public static final LocationServiceHandler getLocationHandler() {
        return LocationServiceHandler.getInstance(LocationProviderType.LocationProviderTypeGoogle);
    }

    /**
     * Clears the device log and then adds the message; unlike addLog, it does not simply append.
     * Does nothing when there is no application context.
     */
    public static void replaceLog(String tag,String message) {
        if (AndroidKitContext.getAppContext() != null) {
            AndroidDeviceUtil.clearLog();
            AndroidDeviceUtil.addLog(tag,message);
        }
    }

    /**
     * Styles each CustomClearableEditText found under the group. It recurses only into nested
     * LinearLayout and RelativeLayout children, so fields inside other container types are not
     * reached.
     */
    private static void applyTextFieldDesign(SSDesignVO design, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof CustomClearableEditText) {
                CustomClearableEditText customEditText = (CustomClearableEditText)view;
                if (design != null) {

                    customEditText.setTextColor(design.getTextFieldDesign().getFont().getColor());
                    // Tags must be Integers for the cast. Text size is set only on tagged fields
                    // whose tag is not 1002, so untagged fields and fields tagged 1002 keep their
                    // own size.
                    if (null != customEditText.getTag() && 1002 != (int)customEditText.getTag()) {
                        customEditText.setTextSize(design.getTextFieldDesign().getFont().getSize());
                    }



                    // The field's background must be a StateListDrawable whose first two children
                    // are GradientDrawables; any other background makes one of these casts throw.
                    StateListDrawable defautBg = (StateListDrawable)customEditText.getBackground();

                    DrawableContainer.DrawableContainerState drawableContainerState =
                            (DrawableContainer.DrawableContainerState) defautBg.getConstantState();
                    Drawable[] children = drawableContainerState.getChildren();
                    // Both children get the design's background colour; only child 0 also gets a
                    // 1-pixel stroke in the highlighted border colour.
                    GradientDrawable gd = ( GradientDrawable) children[0];
                    GradientDrawable unfocused = ( GradientDrawable) children[1];
                    unfocused.setColor(design.getTextFieldDesign().getBackgroundColor());
                    gd.setColor(design.getTextFieldDesign().getBackgroundColor());
                    gd.setStroke(1,design.getTextFieldDesign().getHighlightedBorderColor());
                    Typeface customFontTypeface = Typeface.create(design.getTextFieldDesign().getFont().getFamilyName(), Typeface.NORMAL);
                    customEditText.setTypeface(customFontTypeface);
                } else {
                    // With no design, the field just gets a plain white background, which replaces
                    // its state drawable.
                    customEditText.setBackgroundColor(Color.WHITE);


                }
            } else if (view instanceof LinearLayout || view instanceof RelativeLayout) {
                applyTextFieldDesign(design, (ViewGroup) view);
            }

        }

    }

    /**
     * Only a denial does anything. The 9950 error is built and shown only when an activity event
     * listener is registered; otherwise it is only logged.
     */
    public static final void handleLocationPermission(boolean granted) {
        if (!granted) {
            if (AndroidKitContext.getLogger().isErrorEnabled()) {
                AndroidKitContext.getLogger().error("Error occurred due to location permission disabled!");
            }
            if (KitState.getInstance().getActivityEventListener() != null) {
                SSError sdkError = new SSError(
                        "SSMobileWalletKitErrorDomain",
                        SSErrorType.SSErrorTypeApplication,
                        "9950",
                        null,
                        null,
                        null,
                        null);
                // Uses the callback saved in KitState by the latest requestLocation call;
                // handleLocationError fills in the error's title and message before reporting it.
                SdkServiceHelper.handleLocationError(sdkError, KitState.getInstance().getLocationCallback());
            }
        }
    }

    /**
     * Received-location and reset events are only logged. Readiness is signalled by the
     * wait-for-update event, not by a received fix.
     */
    private static void startLocationListening(final LocationCallback callback) {
        getLocationHandler().setDelegate(new LocationServiceHandlerListener() {
            @Override
            public void locationServiceHandlerDidReceiveLocation(String latitude, String longitude, String soLatitude) {
                if (AndroidKitContext.getLogger().isDebugEnabled()) {
                    AndroidKitContext.getLogger().debug("Location received : latitude = " + latitude + " longitude = " + longitude);
                }

            }

            @Override
            public void locationServiceHandlerDidResetLocation() {
                if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isDebugEnabled()) {
                    AndroidKitContext.getLogger().debug("Location reset");
                }
            }

            @Override
            public void locationServiceHandlerDidReceiveError(SSError error, boolean validLocationOnFix) {
                if (AndroidKitContext.getLogger().isDebugEnabled()) {
                    AndroidKitContext.getLogger().debug("Location error received : " + error.getCode());
                }
                //Handle only first location error, others are not handled
                if (!SdkServiceHelper.locationHandled) {
                    SdkServiceHelper.locationHandled = true;
                    SdkServiceHelper.handleLocationError(error, callback);
                }
            }

            @Override
            public void locationServiceHandlerWaitLocationUpdate() {
                if ((AndroidKitContext.getLogger() != null) && AndroidKitContext.getLogger().isDebugEnabled()) {
                    AndroidKitContext.getLogger().debug("Location wait for update");
                }
                // Shares the flag with the error path: whichever of wait-for-update or error comes
                // first for a request is acted on, and later events of either kind are dropped.
                if (!SdkServiceHelper.locationHandled) {
                    SdkServiceHelper.locationHandled = true;
                    callback.onLocationReady();
                }
            }
        });
        // The delegate is set first so that events from the updates started here reach this
        // listener.
        getLocationHandler().startLocationUpdates(false);
    }

    /**
     * A null callback does nothing at all; no updates are started.
     */
    public static final void requestLocation(LocationCallback callback) {
        if (null != callback) {
            KitState.getInstance().setLocationCallback(callback);
            try {
                SSConfigVO sdkConfig = KitState.getInstance().getConfig();
                // Prompting is the default when no config is set.
                boolean isPromptGpsEnableDialog = true;
                if (null != sdkConfig) {
                    isPromptGpsEnableDialog = sdkConfig.isPromptGpsEnableDialog();
                }
                // With geolocation enabled, active follows the prompt setting. With it disabled, a
                // reminder already recorded forces active off; otherwise it follows the prompt
                // setting. Example: geolocation off, no reminder and prompt true give active, and
                // once a first error records the reminder, the next request runs inactive and its
                // errors become onLocationReady.
                if (UserDataStore.getInstance().isGeoLocationEnabled()) {
                    KitState.getInstance().setActive(isPromptGpsEnableDialog);
                } else {
                    if (UserDataStore.getInstance().isLocationReminderEnabled()) {
                        KitState.getInstance().setActive(false);
                    } else {
                        KitState.getInstance().setActive(isPromptGpsEnableDialog);
                    }
                }
                // Reset just before listening, so that this request's first event is handled even
                // if an earlier request already set the flag.
                locationHandled = false;
                startLocationListening(callback);
            } catch (SSError sdkError) {
                callback.onError(sdkError);
            }
        }
    }

    public static String getSdkErrorMessage() {
        return AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_ERROR_MSG_SDK_ERROR);
    }

    /**
     * TextViews tagged 1002 get colour and typeface but keep their size. Untagged ones also get
     * the label size. Those with any other tag are left alone. Tags must be Integers for the cast.
     */
    private static void applyLabelFont(SSDesignVO design, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                if (textView.getTag() != null && 1002 == (int)textView.getTag()) {
                    textView.setTextColor(design.getLabelFont().getColor());
                    Typeface customFontTypeface = Typeface.create(design.getLabelFont().getFamilyName(), Typeface.NORMAL);
                    textView.setTypeface(customFontTypeface);
                } else if (textView.getTag() == null) {
                    textView.setTextColor(design.getLabelFont().getColor());
                    textView.setTextSize(design.getLabelFont().getSize());
                    Typeface customFontTypefaceTitle = Typeface.create(design.getLabelFont().getFamilyName(), Typeface.NORMAL);
                    textView.setTypeface(customFontTypefaceTitle);
                }

            } else if (view instanceof LinearLayout || view instanceof RelativeLayout) {
                applyLabelFont(design, (ViewGroup) view);
            }

        }

    }
    public static String getRootedDeviceMessage() {
        return AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_ERROR_MSG_IS_ROOTED_DEVICE);
    }

    /**
     * Throws NullPointerException for a null argument and otherwise does nothing.
     */
    public static final void checkNotNull(Object object) {
        Objects.requireNonNull(object);
    }


    //Apply design
    /*
     * this methode for apply design to ui
     * @param design
     * @param topBar
     * @param topBarTitle
     * @param tbtnBack
     * @param mainL
     * @param instuLL
     * @param contentLL
     * @param tvPAC
     * @param tvTimer
     * */
    public static final void applyDesign(SSDesignVO design, View topBar, TextView topBarTitle,
                                         ImageButton tbtnBack, View mainL, LinearLayout instuLL,
                                         ViewGroup contentLL,TextView tvPAC, TextView tvTimer) {
        // Nothing is styled unless both the design and its top-bar design exist; this includes the
        // content, background and OTP colours.
        if (null != design && null != design.getTopBarDesign()) {

            // A colour of 0 counts as no colour here, and the view keeps its own background.
            if (design.getTopBarDesign().getColor() != 0) {
                topBar.setBackgroundColor(design.getTopBarDesign().getColor());
            }
            // A custom view becomes the title's background and the title text is cleared. Title
            // text and font are used only when there is no custom view.
            if (null != design.getTopBarDesign().getCustomView()) {
                topBarTitle.setBackground(design.getTopBarDesign().getCustomView());
                topBarTitle.setText(null);
            } else {
                if (null != design.getTopBarDesign().getTitle()) {
                    topBarTitle.setText(design.getTopBarDesign().getTitle().getText());
                    if (null != design.getTopBarDesign().getTitle().getFont()) {
                        topBarTitle.setTextColor(design.getTopBarDesign().getTitle().getFont().getColor());
                        if (null != design.getTopBarDesign().getTitle().getFont().getSize()) {
                            topBarTitle.setTextSize(design.getTopBarDesign().getTitle().getFont().getSize());
                        }
                        if (null != design.getTopBarDesign().getTitle().getFont().getFamilyName()) {

                            Typeface customFontTypefaceTitle = Typeface.create(design.getTopBarDesign().getTitle().getFont().getFamilyName(), Typeface.NORMAL);
                            topBarTitle.setTypeface(customFontTypefaceTitle);
                        }
                    }
                }
            }
            // tbtnBack and mainL may be null; those parts are then skipped.
            if (null != design.getTopBarDesign().getBackButtonImageView() && null != tbtnBack) {
                tbtnBack.setImageDrawable(design.getTopBarDesign().getBackButtonImageView());
            }
            //back ground
            if (design.getBackgroundColor() != 0 && mainL != null) {
                mainL.setBackgroundColor(design.getBackgroundColor());
            }

            //instuView
            if (null != design.getInstructionViews() && design.getInstructionViews().size() > 0) {
                // Compares the exact class of KitState's context. SSBindCardActivity uses
                // instruction view 0, and SSOTPActivity and SSACSActivity use view 1 when at least
                // two exist. The layout is made visible whenever any instruction view exists, even
                // if no background was set on it, so instuLL must then be non-null.
                if (KitState.getInstance().getContext().getClass().equals(SSBindCardActivity.class)) {

                    instuLL.setBackground(design.getInstructionViews().get(0));
                } else if (KitState.getInstance().getContext().getClass().equals(SSOTPActivity.class) || KitState.getInstance().getContext().getClass().equals(SSACSActivity.class)) {
                    if (design.getInstructionViews().size() > 1 ) {

                        instuLL.setBackground(design.getInstructionViews().get(1));
                    }

                }
                instuLL.setVisibility(View.VISIBLE);
            }
            // Passes run in order: labels, then text fields, then buttons, each only when its part
            // of the design exists.
            if (null != contentLL) {
                if (null != design.getLabelFont()) {
                    applyLabelFont(design, contentLL);
                }
                if (null != design.getTextFieldDesign()) {
                    applyTextFieldDesign(design, contentLL);
                }
                //apply button design
                if (null != design.getButtonDesigns() && design.getButtonDesigns().size() > 0) {
                    applyButtonDesigns(design, contentLL);
                }

            }
            // OTP colours apply only to the PAC and timer views passed in, and either of them may
            // be null.
            if (null != design.getCustomOTPUi()) {
                if (null != tvPAC)
                {
                    tvPAC.setTextColor(design.getCustomOTPUi().getLabelPacFontColor());
                }
                if (null != tvTimer)
                {
                    tvTimer.setTextColor(design.getCustomOTPUi().getLabelTimerFontColor());

                }


            }

        }
    }
    /*
     * this methode Apply button design
     * @param sdkDesign
     * @param viewGroup
     * */
    private static void applyButtonDesigns(SSDesignVO sdkDesign, ViewGroup viewGroup) {

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof Button) {
                Button button = (Button) view;

                // Untagged buttons and buttons tagged 1001 are not styled. Tag 1004 takes the
                // second button design when at least two exist; every other tag, and 1004 with a
                // single design, takes the first.
                if (button.getTag() != null && 1001 != (int)button.getTag()) {
                    SSButton designButton;
                    if (1004 ==(int)button.getTag() && sdkDesign.getButtonDesigns().size() > 1) {
                          designButton = sdkDesign.getButtonDesigns().get(1);
                    } else {
                        designButton = sdkDesign.getButtonDesigns().get(0);
                    }
                    if (designButton.getButtonImageView() != null) {
                        // Each button gets a new drawable made from the image's constant state, so
                        // buttons do not share one Drawable instance.
                        Drawable drawable = designButton.getButtonImageView().getConstantState().newDrawable();
                        button.setBackground(drawable);
                    } else {
                        ColorDrawable pressedDrawable = null;
                        ColorDrawable normalDrawable = null;
                        // A value of -1 means the colour is unset. If only one of normal and
                        // highlighted is set, it serves both: normal 0xFF00AA00 with highlighted
                        // -1 gives that green for pressed, focused and default states. If neither
                        // is set, the button keeps its background.
                        if (designButton.getBackgroundColor() != -1) {
                            normalDrawable = new ColorDrawable(designButton.getBackgroundColor());
                        }
                        if (designButton.getHighlightedBackgroundColor() != -1) {
                            pressedDrawable = new ColorDrawable(designButton.getHighlightedBackgroundColor());
                        }
                        if (normalDrawable != null || pressedDrawable != null) {
                            if (normalDrawable == null && pressedDrawable != null) {
                                normalDrawable = pressedDrawable;
                            }
                            if (pressedDrawable == null && normalDrawable != null) {
                                pressedDrawable = normalDrawable;
                            }
                            // Pressed and focused are added before the empty state set because
                            // StateListDrawable uses the first matching entry, and the empty set
                            // matches every state.
                            StateListDrawable stateListDrawableButton = new StateListDrawable();
                            stateListDrawableButton.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
                            stateListDrawableButton.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
                            stateListDrawableButton.addState(new int[]{}, normalDrawable);

                            button.setBackground(stateListDrawableButton);
                        }

                    }
                    if (designButton.getButtonText() != null) {
                        button.setText(designButton.getButtonText());
                    }
                    if (designButton.getFont() != null) {
                        // Text colours follow the same first-match order: pressed and focused get
                        // the highlighted colour, and the final empty-state entry gets the normal
                        // colour.
                        button.setTextColor(
                                new ColorStateList(
                                        new int[][]
                                                {
                                                        new int[]{android.R.attr.state_pressed},
                                                        new int[]{android.R.attr.state_focused},
                                                        new int[]{}
                                                },
                                        new int[]
                                                {
                                                        designButton.getFont().getHighlightedColor(),
                                                        designButton.getFont().getHighlightedColor(),
                                                        designButton.getFont().getColor()
                                                }
                                )
                                );
                         Typeface customFontTypeface = Typeface.create(designButton.getFont().getFamilyName(), Typeface.NORMAL);
                        button.setTypeface(customFontTypeface);
                    }

                }
            } else if (view instanceof LinearLayout || view instanceof RelativeLayout) {
                applyButtonDesigns(sdkDesign, (ViewGroup) view);
            }

        }
    }

    /**
     * Add a new message to UI log
     *
     * @param tag message tag
     * @param message message text
     */
    public static void addLog(String tag, String message) {
        if (AndroidKitContext.getAppContext() != null) {
            AndroidDeviceUtil.addLog(tag,message);
        }
    }

    /**
     * Sets the general title and a message chosen by code, then appends the code in brackets; for
     * example, 9951 gives the location-service message followed by "[9951]". An error with no code
     * keeps its message and only gets the title.
     */
    private static void handleLocationError(SSError sdkError, LocationCallback callback) {

        sdkError.setTitle(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE));
        if (sdkError.getCode() != null) {
            if (sdkError.getCode().equalsIgnoreCase("9951")) {
                sdkError.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_LOCATION_SERVICE_ANDROID_MSG));
            } else if (sdkError.getCode().equalsIgnoreCase("9950")) {
                sdkError.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_PERMISSION_LOCATION_DENIED_MSG));
            } else if (sdkError.getCode().equalsIgnoreCase("9952")) {
                sdkError.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_LOCATION_SERVICE_LOCATION_GOOGLE_PLAY_SERVICES_UPDATE_MSG));
            } else if (sdkError.getCode().equalsIgnoreCase("9953")) {
                sdkError.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_LOCATION_SERVICE_MOCK_LOCATIONS_ALLOWED_MSG));
            } else {
                sdkError.setMessage(SdkServiceHelper.getSdkErrorMessage());
            }
            sdkError.setMessage(sdkError.getMessage() + "[" + sdkError.getCode() + "]");
        }
        try {
            // When active and geolocation is disabled, the reminder is recorded and the flag is
            // turned off; this error is still reported, but later requests turn errors into
            // onLocationReady. For 9950 and 9951 the title and message become the reminder text,
            // without the bracketed code. When inactive, any error is reported as onLocationReady.
            if (KitState.getInstance().isActive()) {
                if (!(UserDataStore.getInstance().isGeoLocationEnabled())) {
                    UserDataStore.getInstance().setLocationReminderEnabled(true);
                    KitState.getInstance().setActive(false);
                    if ("9950".equalsIgnoreCase(sdkError.getCode()) ||
                            "9951".equalsIgnoreCase(sdkError.getCode())) {
                        sdkError.setTitle(AndroidKitContext.getAppContext().getResources()
                                .getString(R.string.SSMOBILEWALLETKIT_ALERT_PERMISSION_LOCATION_REMINDER_TITLE));
                        sdkError.setMessage(AndroidKitContext.getAppContext().getResources()
                                .getString(R.string.SSMOBILEWALLETKIT_ALERT_PERMISSION_LOCATION_REMINDER_MSG));
                    }
                }
                callback.onError(sdkError);
            } else {
                callback.onLocationReady();
            }
        } catch (SSError fatal) {
            callback.onError(fatal);
        }
    }

    /**
     * Unlike handleLocationError, the code is appended after a space. "9994" gives the fixing
     * message plus " [9994]", and any other code gives the general SDK message plus the code, so
     * null gives " [null]".
     */
    public static String getErrorMessageWithCode(String errorCode) {
        String errorCodeAndMsg;

        if ("9994".equals(errorCode)) {
            errorCodeAndMsg = AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_ERROR_MSG_SDK_ERROR_FIXING);
        } else {
            errorCodeAndMsg = SdkServiceHelper.getSdkErrorMessage();
        }
        errorCodeAndMsg += " [" + errorCode + "]";
        return errorCodeAndMsg;
    }
}
