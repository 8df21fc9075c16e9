/*
 * Runs the one-time-password step of a card-binding flow. The screen shows a six-character pin
 * entry, the pac reference code, a five-minute expiry countdown and a ten-second lock on the
 * resend button, then submits the code or asks for a new one through OtpService. Replies come back
 * through the ActivityEventListener callbacks registered in KitState: success closes the screen, a
 * resend reply refreshes the pac, and an error shows an alert whose id picks the follow-up in
 * alertDialogHandlerButtonDidClicked. Two Timer threads tick every second and post to the UI
 * thread. They share the remaining-time fields with onPause, onSaveInstanceState and onCreate,
 * which carry the countdowns across backgrounding.
 */
package my.com.elnefen.SSMobileWalletKit.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import my.com.elnefen.SSMobileAndroidUtilEngine.ui.UIUtil;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletKit;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.ActivityEventListener;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.AlertDialogHandler;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.AlertDialogManager;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.AndroidKitContext;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.CardScanManager;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.KitState;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.LoadingDialog;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.OtpRequest;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.OtpService;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.SdkServiceHelper;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.UserDataStore;
import my.com.elnefen.SSMobileWalletKit.ui.internal.PinEntryEditText;

/**
 * Screen where the user enters the one-time password.
 */
public class SSOTPActivity extends Activity
        implements ActivityEventListener, AlertDialogHandler {

    private TextView messageLabel;
    private PinEntryEditText pinEntry;
    private TextView pacLabel;

    private TextView expiredTimerLabel;
    private TextView expiredMsgBeforeLabel;
    private TextView expiredMsgAfterLabel;

    private ImageButton closeButton;
    private Button resendButton;
    private Button otpButton;
    private Button maskButton;

    private View navigationView;
    private LinearLayout headerView;
    private View mainLayout;
    private ViewGroup detailsLayout;
    private View dividerView;
    private ImageView logoImage;

    private TextView navTitleLabel;
    private TextView agreementLabel;

    /**
     * Each timer is cancelled and replaced whenever its countdown restarts, so at most one task
     * per timer ticks at a time.
     */
    private Timer expiryTimer;
    private Timer resendTimer;
    /**
     * Remaining OTP validity: 300000 ms is five minutes, and each expiry tick subtracts 1000.
     */
    private long timerInMilliSeconds = 300000;
    /**
     * Wait before resend is enabled: 10000 ms is ten seconds, and each resend tick subtracts 1000.
     */
    private long timerForResendInMilliSeconds = 10000;
    /**
     * Reference code shown on screen and sent with every OtpRequest. It comes from the intent
     * extra, the saved bundle or a resend reply.
     */
    private String pac = null;
    private String timeStr = null;
    /**
     * Pin text captured in onResume so the rebuilt screen can put it back into the new pin entry.
     */
    private String pin = null;
    /**
     * Becomes true once the expiry countdown reaches zero. While true, the OTP button stays
     * disabled and setupScreen does not focus the pin entry.
     */
    private Boolean isValidOTPCountdownTimeout = false;
    /**
     * Business error from the last callback, forwarded to the bind-card listener once its alert is
     * dismissed. Each new request clears it.
     */
    private SSError activityError = null;
    /**
     * Last error from any error callback, business or not, possibly null. It is passed along when
     * a later OTP success dismisses the screen.
     */
    private SSError lastError;

    /**
     * Set in onPause and cleared in onResume after the rebuild. While true, startResendCountdown
     * keeps the current counters instead of resetting them.
     */
    private Boolean isEnterBackground = false;
    /**
     * Snapshots taken in onPause: both remaining counters and the wall-clock time of the pause.
     */
    private long enterBackgroundCurrentTime;
    private long enterBackgroundCurrentTimeForResendButton;
    private long enterBackgroundTimeToMinus;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private String ENTER_BACKGROUND_KEY = "isEnterBackground";
    private String ENTER_BACKGROUND_CURRENT_TIME_KEY = "enterBackgroundCurrentTime";
    private String ENTER_BACKGROUND_CURRENT_TIME_KEY_FOR_RESEND_BUTTON = "enterBackgroundCurrentTimeForResendButton";
    private String ENTER_BACKGROUND_TIME_TO_MINUS_KEY = "enterBackgroundTimeToMinus";
    private String ISVALIDOTPCOUNTDOWNTIMEOUT_KEY = "isValidOTPCountdownTimeout";
    private String PAC_KEY = "pac";

    private SSMobileWalletKitPayloadType payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP;

    /**
     * Click timestamps for the one-second debounce on the next and resend buttons.
     */
    private long lastResendClickTime = 0;
    private long lastNextClickTime = 0;


    /**
     * Hides the logo, or picks a drawable by locale. "zh-Hant" selects logo_cub, "zh_CN" selects
     * logo_cub_cn, and any other value selects logo_cub_eng.
     */
    private void showLogo(boolean isBankLogoHidden) {
        if (isBankLogoHidden) {
            logoImage.setVisibility(View.GONE);
        } else {
            logoImage.setVisibility(View.VISIBLE);
            String localisation = "zh-Hant";

            try {
                // If the store throws, the catch leaves the "zh-Hant" default in place.
                localisation = UserDataStore.getInstance().getDefaultLocale();
            } catch (Exception e) {
            }

            int imageId = R.drawable.logo_cub_eng;

            if (localisation.equals("zh-Hant")) {

                imageId = R.drawable.logo_cub;

            }else if(localisation.equals("zh_CN")){

                imageId = R.drawable.logo_cub_cn;
            }

            Bitmap bm = BitmapFactory.decodeResource(getResources(), imageId);
            logoImage.setImageBitmap(bm);
        }
    }

    private void clearOtpSession() {
        // Resets only the pin entry. The timers and the pac are left as they are.
        pinEntry.reset();
    }

    private void bindViews() {
        messageLabel = findViewById(R.id.otp_lbl_message);
        pinEntry = findViewById(R.id.otp_pin_entry);
        pacLabel = findViewById(R.id.otp_lbl_pac);
        expiredTimerLabel = findViewById(R.id.otp_lbl_expired_timer);

        expiredMsgBeforeLabel = findViewById(R.id.otp_lbl_expired_msg_before);
        expiredMsgAfterLabel = findViewById(R.id.otp_lbl_expired_msg_after);

        navigationView = findViewById(R.id.otp_navigation_view);
        headerView = findViewById(R.id.otp_header_view);
        mainLayout = findViewById(R.id.otp_main_layout);
        detailsLayout = findViewById(R.id.otp_details_linear_layout);
        navTitleLabel = findViewById(R.id.otp_lbl_nav_title);
        agreementLabel = findViewById(R.id.otp_lbl_agreement);
        dividerView = findViewById(R.id.view_divider);

        logoImage = findViewById(R.id.otp_logo_cub);

        pacLabel.setTag(1002);
        expiredMsgBeforeLabel.setTag(1002);
        expiredMsgAfterLabel.setTag(1002);
        expiredTimerLabel.setTag(1002);
        pinEntry.setTag(1001);
        agreementLabel.setTag(1001);
        closeButton = findViewById(R.id.otp_btn_close);
        resendButton = findViewById(R.id.otp_btn_resend);
        otpButton = findViewById(R.id.otp_btn_otp);
        maskButton = findViewById(R.id.bindcard_btn_mask);

        otpButton.setTag(1003);
        resendButton.setTag(1004);

        // Must follow the findViewById calls: bindPinListeners does nothing when pinEntry is null.
        bindPinListeners();
        SdkServiceHelper.applyDesign(KitState.getInstance().getDesign(),
                navigationView, navTitleLabel, closeButton,
                mainLayout, headerView, detailsLayout, pacLabel, expiredTimerLabel);

    }

    private void bindPinListeners() {

        if(pinEntry != null) {
            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    // continue with flow
                    validateOtp(false);
                }
            });

            //when touch pin view
            pinEntry.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Re-enables the mask button that btnMaskOnClicked disabled. Returning false
                    // lets the pin view still handle the touch.
                    maskButton.setEnabled(true);
                    return false;
                }
            });

            //when soft keyboard hide and pin entry is still focus
            pinEntry.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //Check if the key event was the Back button
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        // Consumes the back key while the pin entry has focus. It hides the
                        // keyboard and validates with alerts, so back does not leave the screen.
                        btnMaskOnClicked(null);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Order matters: views are bound first, the saved pin is restored, and both buttons start
     * disabled until validation or the resend countdown enables them.
     */
    private void setupScreen() {
        bindViews();

        if (null != pin) {
            pinEntry.setText(pin);
        }

        if (!isValidOTPCountdownTimeout) {
            pinEntry.focus();
        }

        pacLabel.setText(pac);
        CardScanManager.getInstance().setButtonEnabled(resendButton, false);
        CardScanManager.getInstance().setButtonEnabled(otpButton, false);

        try {
            boolean isLogoHidden = UserDataStore.getInstance().isBankLogoHidden();
            showLogo(isLogoHidden);
        } catch(SSError error) {
            showLogo(false);
        }

        // startResendCountdown cancels and recreates the expiry timer after it may reset the
        // counters, so the timer started here is replaced right away.
        startExpiryCountdown();
        startResendCountdown();
    }

    private void prepareSession() {
        // Only a missing pac is read from the intent, so a pac restored from the bundle or set by
        // a resend reply survives later calls from onResume.
        if (pac == null) {
            pac = getIntent().getStringExtra("BIND_CARD_INTENT_PAC");
        }
        AlertDialogManager.dismiss();
        LoadingDialog.hideLoading();
        activityError = null;
        // Makes this screen the KitState context and listener again on every create and resume, so
        // callbacks come back to it.
        registerListeners();
    }

    private void registerListeners() {
        KitState.getInstance().setContext(this);
        KitState.getInstance().setActivityEventListener(this);
    }

    /**
     * The task runs at once and then every 1000 ms. Each tick is posted to the UI thread because
     * the Timer thread cannot touch views.
     */
    private void startExpiryCountdown() {
        if(expiryTimer != null) {
            expiryTimer.cancel();
        }

        expiryTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                SSOTPActivity.this.runOnUiThread(new Runnable() {

                    public void run() {

                        if (timerInMilliSeconds > 0) {
                            timerInMilliSeconds -= 1000;
                            // Formats as mm:ss. On the first tick 300000 drops to 299000, which is
                            // 4 minutes and 299 − 240 = 59 seconds, shown as "04:59".
                            timeStr = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(timerInMilliSeconds),
                                    TimeUnit.MILLISECONDS.toSeconds(timerInMilliSeconds) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timerInMilliSeconds)));
                            expiredTimerLabel.setText(timeStr);
                            isValidOTPCountdownTimeout = false;
                        } else {
                            // The timer is never cancelled at zero, so this branch repeats on
                            // every later tick. A negative value restored in onCreate lands here
                            // on the first tick.
                            resendButton.setVisibility(View.VISIBLE);
                            expiredMsgBeforeLabel.setText(getResources().getString(R.string.SSMOBILEWALLETKIT_OTP_LBL_RESEND));
                            expiredMsgBeforeLabel.setTextColor(ContextCompat.getColor(AndroidKitContext.getAppContext(), R.color.ssmobilewalletkit_general_red));

                            expiredTimerLabel.setVisibility(View.GONE);
                            expiredMsgAfterLabel.setVisibility(View.GONE);

                            isValidOTPCountdownTimeout = true;

                            CardScanManager.getInstance().setButtonEnabled(otpButton, false);
                            clearOtpSession();

                            // Validates the just-cleared entry. Empty input gets errCode 1, so no
                            // alert appears; it only disables the OTP button and the mask button.
                            btnMaskOnClicked(null);
                            pinEntry.setEnabled(false);
                        }
                    }
                });
            }
        };
        expiryTimer.scheduleAtFixedRate(task, 0, 1000);
    }

    /**
     * Unless the screen is returning from the background, both counters reset to five minutes and
     * ten seconds. The expiry countdown then restarts and resend ticks begin.
     */
    private void startResendCountdown() {
        if(resendTimer != null) {
            resendTimer.cancel();
        }

        // Current onResume will call the onCreate and in middle of the flow.
        // Should not initiate otp timer.
        if (!isEnterBackground) {
            timerInMilliSeconds = 300000;
            timerForResendInMilliSeconds = 10000;
        }

        startExpiryCountdown();

        resendTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                SSOTPActivity.this.runOnUiThread(new Runnable() {

                    public void run() {

                        // From 10000 the tick at 0 s leaves 9000 and the tick at 9 s leaves 0. The
                        // tick at 10 s enables resend, and it repeats every second until the timer
                        // is cancelled.
                        if (timerForResendInMilliSeconds > 0) {
                            timerForResendInMilliSeconds -= 1000;
                        } else {
                            CardScanManager.getInstance().setButtonEnabled(resendButton, true);
                        }
                    }
                });
            }
        };
        resendTimer.scheduleAtFixedRate(task, 0, 1000);
    }

    public void alertDialogHandlerButtonDidClicked(int buttonIndex, int dialogId) {

        // Dialog 1003 is used for codes 8003, 8004 and 8005 and ends the flow. Dialog 1004 is used
        // for 8002: it stops the resend countdown, enables resend right away and locks the pin
        // entry. Dialog 0 only falls through to the shared steps below.
        if (dialogId == 1003) {
            closeFlow();
        }

        else if(dialogId == 1004){
            if(resendTimer != null) {
                resendTimer.cancel();
            }

            //access resend button.
            CardScanManager.getInstance().setButtonEnabled(resendButton, true);

            pinEntry.setEnabled(false);

            // Leaves the resend counter at a full ten seconds now that its timer no longer
            // decrements it.
            timerForResendInMilliSeconds = 10000;
        }

        // Runs for every dialog id, including 1003 after closeFlow has already finished the
        // screen.
        CardScanManager.getInstance().setButtonEnabled(otpButton, false);

        // Only a business error stored by onSSActivityError is reported, first through onError and
        // then through onErrorDialogDismissed.
        if(activityError != null) {
            KitState.getInstance().getBindCardListener().onError(activityError);
            KitState.getInstance().getBindCardListener().onErrorDialogDismissed(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP, activityError);
        }
    }

    public void btnCloseOnClicked(View xiView) {
        // closeFlow first hands the KitState context back to the parent activity. That parent is
        // what cancelBindCard receives through the cast.
        closeFlow();
        SSMobileWalletKit.cancelBindCard((Activity) KitState.getInstance().getContext());
    }

    /**
     * The view argument is not read, so the back key and the expiry branch pass null. The mask
     * button stays disabled until the pin entry is touched again.
     */
    public void btnMaskOnClicked(View xiView){
        UIUtil.dismissKeyboard(this);
        mainLayout.requestFocus();
        validateOtp(true);
        maskButton.setEnabled(false);

    }

    public void btnNextOnClicked(View xiView) {
        long currentTime = System.currentTimeMillis();
        // A second click within 1000 ms is ignored. For example, clicks at 5000 and 5600 differ by
        // 600, so the second returns here.
        if (currentTime - lastNextClickTime < 1000) {
            return;
        }
        lastNextClickTime = currentTime;

        activityError = null;
        LoadingDialog.showWithMessage(SSOTPActivity.this, R.style.fade_in_out_animation, getResources().getString(R.string.SSMOBILEWALLETKIT_LOADING_VIEW_MSG_DEFAULT_MSG));

        OtpRequest req = new OtpRequest();
        req.setPac(pac);
        // The pin text is read before clearOtpSession empties the entry. The reply arrives through
        // onSSActivityResult or onSSActivityError, which hide the loading dialog.
        req.setOtp(pinEntry.getText().toString());
        OtpService.getInstance().performOtp(req, SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP);

        clearOtpSession();
    }

    public void btnResendOTPClicked(View xiView) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastResendClickTime < 1000) {
            return;
        }
        lastResendClickTime = currentTime;

        activityError = null;
        CardScanManager.getInstance().setButtonEnabled(resendButton, false);

        clearOtpSession();

        // Puts the labels back into countdown state before both timers restart from their full
        // values.
        expiredMsgBeforeLabel.setText(getResources().getString(R.string.SSMOBILEWALLETKIT_OTP_LBL_TIMER_BEFORE));

        expiredTimerLabel.setVisibility(View.VISIBLE);
        expiredMsgAfterLabel.setVisibility(View.VISIBLE);

        startExpiryCountdown();
        startResendCountdown();

        LoadingDialog.showWithMessage(SSOTPActivity.this, R.style.fade_in_out_animation, getResources().getString(R.string.SSMOBILEWALLETKIT_LOADING_VIEW_MSG_DEFAULT_MSG));

        OtpRequest req = new OtpRequest();
        req.setPac(pac);
        // Sends only the pac. The new pac arrives in onSSActivityResult with the resend payload
        // type.
        OtpService.getInstance().performResendOtp(req);

        clearOtpSession();

        //activate OTP entry field.
        pinEntry.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from an activity started here finishes this screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardScanManager.getInstance().applyLocale(this);

        setContentView(R.layout.activity_ssotp);
        // Only a real bundle restores state. onResume calls onCreate(null), which re-inflates the
        // layout and keeps the in-memory fields.
        if (savedInstanceState != null) {
            isEnterBackground = savedInstanceState.getBoolean(ENTER_BACKGROUND_KEY);
            enterBackgroundCurrentTime = savedInstanceState.getLong(ENTER_BACKGROUND_CURRENT_TIME_KEY);
            enterBackgroundCurrentTimeForResendButton = savedInstanceState.getLong(ENTER_BACKGROUND_CURRENT_TIME_KEY_FOR_RESEND_BUTTON);
            enterBackgroundTimeToMinus = savedInstanceState.getLong(ENTER_BACKGROUND_TIME_TO_MINUS_KEY);

            pac =  savedInstanceState.getString(PAC_KEY);
            isValidOTPCountdownTimeout = savedInstanceState.getBoolean(ISVALIDOTPCOUNTDOWNTIMEOUT_KEY);

            long difference = System.currentTimeMillis() - enterBackgroundTimeToMinus;

            // Subtracts the time spent away from each snapshot. For example, 120000 ms left with
            // 30000 ms away leaves 90000. A resend snapshot of 4000 gives −26000, which the tick
            // treats as elapsed.
            timerInMilliSeconds = enterBackgroundCurrentTime - difference;
            timerForResendInMilliSeconds = enterBackgroundCurrentTimeForResendButton - difference;
        }

        prepareSession();
        setupScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the counters and the pause time for onSaveInstanceState and onCreate to use.
        isEnterBackground = true;
        enterBackgroundCurrentTime = timerInMilliSeconds;
        enterBackgroundCurrentTimeForResendButton = timerForResendInMilliSeconds;
        enterBackgroundTimeToMinus = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        prepareSession();

        // A restored bundle brings isEnterBackground back as true, so the first resume after a
        // restore also rebuilds.
        if (isEnterBackground) {

            pin = pinEntry.getText().toString();
            CardScanManager.getInstance().applyLocale(KitState.getInstance().getContext());
            // isEnterBackground is still true during this call, so the countdowns continue from
            // the current counter values instead of resetting.
            onCreate(null);
            isEnterBackground = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both timers tick on threads of their own and touch this screen's views.
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    /**
     * Closes the screen and hides any loading dialog still showing.
     */
    public void onSSActivityDismiss() {
        closeFlow();
        LoadingDialog.hideLoading();
    }

    public void onSSActivityError(SSMobileWalletKitPayloadType sskitPayloadType, SSError ssError) {
        // Both values are stored before the type check, so lastError also records non-business
        // errors and nulls.
        payloadType = sskitPayloadType;
        lastError = ssError;

        if (null != ssError && ssError.getType() == SSErrorType.SSErrorTypeBusiness) {
            this.activityError = ssError;

            // An empty message is replaced with the generic service-unavailable text before the
            // code is appended.
            if(StringFormatUtil.isEmptyString(ssError.getMessage())) {
                ssError.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_SERVICE_CURRENTLY_NOT_AVAILABLE_MSG));
            }
            String alertMsg = ssError.getMessage();
            // Changes the error object itself, so the listener later gets the bracketed message.
            // For example, message "X" with code "9001" becomes "X[9001]".
            alertMsg = alertMsg + "[" + ssError.getCode() + "]";
            ssError.setMessage(alertMsg);

            // Codes are compared ignoring case. 8003, 8004 and 8005 open dialog 1003 on the
            // KitState context, 8002 opens dialog 1004, and any other code opens dialog 0 on this
            // screen.
            if (!StringFormatUtil.isEmptyString(ssError.getCode()) && (ssError.getCode().equalsIgnoreCase("8004") || ssError.getCode().equalsIgnoreCase("8005") || ssError.getCode().equalsIgnoreCase("8003"))) {
                AlertDialogManager.show(KitState.getInstance().getContext(), this, AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 1003,
                        AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                        ssError.getMessage(),
                        AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                        null);
            }else if("8002".equalsIgnoreCase(ssError.getCode())){
                AlertDialogManager.show(KitState.getInstance().getContext(), this, AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 1004,
                        AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                        ssError.getMessage(),
                        AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                        null);
            } else {
                AlertDialogManager.show(this, this, AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 0,
                        getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                        ssError.getMessage(),
                        getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                        null);
            }
        }

        // Runs for every error, including non-business ones, which get no alert.
        LoadingDialog.hideLoading();
    }

    public void onSSActivityResult(SSMobileWalletKitPayloadType sskitPayloadType, Intent intent) {
        if (sskitPayloadType == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP){
            // Return result to parent activity
             closeFlow();

            // Uses the payload type and error stored by the most recent error callback, which may
            // be null if none arrived.
            KitState.getInstance().getBindCardListener().SSMobileWalletKitDidDismissScreen(payloadType, lastError);

        } else if (sskitPayloadType == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeResendOTP) {
            // A resend reply without an intent keeps the old pac.
            if (null != intent) {
                pac = intent.getStringExtra("BIND_CARD_INTENT_PAC");
                pacLabel.setText(pac);
            }
        }

        LoadingDialog.hideLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putBoolean(ENTER_BACKGROUND_KEY, isEnterBackground);
        savedInstanceState.putLong(ENTER_BACKGROUND_CURRENT_TIME_KEY, enterBackgroundCurrentTime);
        savedInstanceState.putLong(ENTER_BACKGROUND_CURRENT_TIME_KEY_FOR_RESEND_BUTTON, enterBackgroundCurrentTimeForResendButton);
        savedInstanceState.putLong(ENTER_BACKGROUND_TIME_TO_MINUS_KEY, enterBackgroundTimeToMinus);
        savedInstanceState.putString(PAC_KEY, pac);
        savedInstanceState.putBoolean(ISVALIDOTPCOUNTDOWNTIMEOUT_KEY, isValidOTPCountdownTimeout);
    }

    private boolean validateOtp(boolean xiShowError) {
        String errMsg = null;
        int errCode = 0;
        // Empty input sets errCode 1, and any length other than 6 sets errCode 0. Both give a
        // message and return false.
        if(StringFormatUtil.isEmptyString(pinEntry.getText().toString())) {
            errCode = 1;
            errMsg = getResources().getString(R.string.SSMOBILEWALLETKIT_OTP_ERROR_MSG_EMPTY_OTP);
        } else if(pinEntry.getText().toString().length() != 6) {
            errCode = 0;
            errMsg = getResources().getString(R.string.SSMOBILEWALLETKIT_OTP_ERROR_MSG_INVALID_OTP);
        }

        if(null == errMsg) {
            UIUtil.dismissKeyboard(this);
            mainLayout.requestFocus();

            // Even a valid code cannot be submitted once the countdown has expired.
            if(isValidOTPCountdownTimeout) {
                CardScanManager.getInstance().setButtonEnabled(otpButton, false);
            }else{
                // Enable Otp button
                CardScanManager.getInstance().setButtonEnabled(otpButton, true);
            }

            return true;
        }

        // Only the wrong-length case alerts, and only when asked. Via the mask button, "123" shows
        // an alert, while an empty entry stays silent.
        if((errCode == 0) && xiShowError) {

            // The alert has no handler, so dismissing it never reaches
            // alertDialogHandlerButtonDidClicked.
            AlertDialogManager.show(this, null, AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 0,
                    getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                    errMsg,
                    getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                    null);

        }
        CardScanManager.getInstance().setButtonEnabled(otpButton, false);

        return false;
    }

    private void closeFlow() {
        // The context goes back to the design's parent activity and the listener set in
        // registerListeners is cleared before the screen finishes.
        KitState.getInstance().setContext(KitState.getInstance().getDesign().getParentActivity());
        KitState.getInstance().setActivityEventListener(null);
        this.finish();
    }
}
