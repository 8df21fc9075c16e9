/*
 * Runs the card binding screen, where the user types or scans a card number, expiry date and CVV
 * before submitting them to the bind card model. Text watchers, key, editor-action and focus
 * listeners format each field as it is typed, move focus forward and call validateInput, which
 * runs validateField over all three fields and enables the Next button only when every field
 * passes. btnNextOnClicked strips the formatting and hands a CardDetails to BindCardModel. This
 * activity registers itself in KitState as the kit's context and event listener, and its
 * onSSActivityResult and onSSActivityError methods then route to the ACS or OTP step or show an
 * error dialog. releaseResources points KitState back at the parent activity before the screen
 * closes.
 */
package my.com.elnefen.SSMobileWalletKit.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.OsConstants;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.PermissionUtil;
import my.com.elnefen.SSMobileAndroidUtilEngine.ui.UIUtil;
import my.com.elnefen.SSMobileUtilEngine.common.DateUtil;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletKit;
import my.com.elnefen.SSMobileWalletKit.integration.SSMobileWalletKitPayloadType;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.AlertDialogManager;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.AlertDialogHandler;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.BindCardModel;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.CardDetails;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.LoadingDialog;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.OtpService;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.OtpRequest;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.ActivityEventListener;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.AndroidKitContext;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.KitState;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.UserDataStore;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.SdkServiceHelper;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.CardScanManager;
import my.com.elnefen.SSMobileWalletKit.ui.internal.CustomClearableEditText;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;

/**
 * Serves as the kit's activity event listener, the alert dialog handler for its own error dialogs,
 * and the focus listener for both the three clearable fields and mainLayout.
 */
public class SSBindCardActivity extends Activity implements ActivityEventListener,
        CustomClearableEditText.OnClearableFocusChangeListener, AlertDialogHandler, View.OnFocusChangeListener {
    /**
     * Static, so it is shared by every instance and outlives any single screen; setDelegate
     * replaces it and btnCameraOnClicked calls it when camera permission is granted.
     */
    private static SSBindCardDelegate delegate;

    private SSError storedError;
    private TextView cardNoLabel;
    private TextView cardExpiredLabel;
    private TextView cvvLabel;
    private CustomClearableEditText cardNoEditText;
    private CustomClearableEditText cardExpiredEditText;
    private CustomClearableEditText cvvEditText;
    private TextView cardNoErrorLabel;
    private TextView cardExpiredErrorLabel;
    private TextView cvvErrorLabel;
    private TextView navTitleLabel;
    private TextView agreementLabel;
    private TextView poweredByLabel;
    private View dividerView;
    private View navigationView;
    private LinearLayout headerView;
    private View mainLayout;
    private ViewGroup detailsLayout;
    private ImageButton backButton;
    private Button maskButton;
    private Button nextButton;
    private Button cameraButton;
    private ImageView panValidImage;
    private ImageView logoImage;
    private View reminderView;
    private List<CustomClearableEditText> editTexts;
    private CustomClearableEditText spareEditText;
    /**
     * Set after a field is edited and cleared once the expiry or CVV field has been validated on
     * the way forward, so that the focus loss caused by that move does not validate the same field
     * a second time in onFocusChange.
     */
    private boolean autoAdvance = true;
    /**
     * Set by btnNextOnClicked just before it calls btnMaskOnClicked, which clears it and skips its
     * own full validation for that one call.
     */
    private boolean nextInProgress = false;
    /**
     * Kept true from an intent prefill in onCreate through the first resetState calls so that the
     * scanned values are not cleared; onResume clears it after its own resetState, so every later
     * resume empties the fields.
     */
    private boolean prefilledFromIntent = false;
    /**
     * Set in every onPause and also saved in the instance state; onResume uses it to rebuild the
     * screen, and onCreate uses it to skip the intent prefill.
     */
    private boolean enteredBackground = false;
    private String enterBackgroundKey = "isEnterBackground";
    /**
     * Holds the business error reported by onSSActivityError so that
     * alertDialogHandlerButtonDidClicked can forward it once the user closes the dialog;
     * btnNextOnClicked and resetState set it back to null.
     */
    private SSError lastError = null;
    private SSMobileWalletKitPayloadType payloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard;

    /**
     * Time in milliseconds of the last accepted Next click, used by the one second debounce in
     * btnNextOnClicked.
     */
    private long lastNextClickTime = 0;

    /**
     * Implemented by the host to start card scanning when the camera button is pressed with
     * permission granted.
     */
    public interface SSBindCardDelegate{
        void ssBindCardDelegateBtnCameraIsPressed();
    }

    private void updateLogo(boolean logoHidden) {
        if (logoHidden) {
            logoImage.setVisibility(View.GONE);
        } else {
            logoImage.setVisibility(View.VISIBLE);

            // Falls back to this locale when UserDataStore throws, so a logo is still chosen
            // before any user data is available.
            String lang = "zh-Hant";

            try {
                lang = UserDataStore.getInstance().getDefaultLocale();
            } catch (Exception e) {
                // keep the default locale
            }

            int logoID = R.drawable.logo_cub_eng;

            // Only the exact strings zh-Hant and zh_CN select their own drawables; every other
            // locale keeps the default drawable chosen above.
            if (lang.equals("zh-Hant")) {
                logoID = R.drawable.logo_cub;
            } else if (lang.equals("zh_CN")) {
                logoID = R.drawable.logo_cub_cn;
            }


            Bitmap bm = BitmapFactory.decodeResource(getResources(), logoID);
            logoImage.setImageBitmap(bm);
        }
    }

    /**
     * Hides or shows the reminder view; initViews hides it when UserDataStore throws.
     */
    private void setReminderHidden(boolean reminderHidden) {
        if (reminderHidden) {
            reminderView.setVisibility(View.GONE);
        } else {
            reminderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of the three fields gets its own listener instance, but they all share this logic and
     * branch on which field raised the IME action; the action is always consumed by returning
     * true.
     */
    private TextView.OnEditorActionListener createEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyEvent) {
                // The card number is always validated with errors shown before focus moves on;
                // because autoAdvance is not cleared here, the focus loss that follows validates
                // it again through onFocusChange.
                if (textview.equals(cardNoEditText)) {
                    validateInput(cardNoEditText, true);
                    cardExpiredEditText.requestFocus();
                } else if (textview.equals(cardExpiredEditText)) {
                    // The autoAdvance check validates the expiry date once with errors shown, then
                    // clears the flag so the focus move that follows does not repeat the check.
                    if (autoAdvance) {
                        validateInput(cardExpiredEditText, true);
                        autoAdvance = false;
                    }
                    cvvEditText.requestFocus();
                } else if (textview.equals(cvvEditText)) {
                    if (autoAdvance) {
                        validateInput(cvvEditText, true);
                        autoAdvance = false;
                    }
                    // From the last field the keyboard is closed and focus goes to mainLayout,
                    // whose focus listener then validates all fields.
                    UIUtil.dismissKeyboard((Activity) KitState.getInstance().getContext());
                    mainLayout.requestFocus();
                }
                return true;
            }
        };
    }

    /**
     * Returns null while the delegate's activity is finishing; it casts the delegate to Activity,
     * so any delegate passed to this method must be an Activity.
     */
    private static SSBindCardDelegate getDelegate(){
        if(delegate != null && ((Activity)delegate).isFinishing()){
            return null;
        }

        return delegate;
    }

    /**
     * Views must be found before setupListeners runs, because the listeners capture these fields
     * and the list of edit texts.
     */
    private void initViews() {
        cardNoLabel = findViewById(R.id.bindcard_lbl_card_no);
        cardExpiredLabel = findViewById(R.id.bindcard_lbl_card_expired);
        cvvLabel = findViewById(R.id.bindcard_lbl_card_cvv);
        panValidImage = findViewById(R.id.bindcard_img_pan_valid);
        cardNoEditText = findViewById(R.id.bindcard_txt_card_no);
        cardExpiredEditText = findViewById(R.id.bindcard_txt_card_expired);
        cvvEditText = findViewById(R.id.bindcard_txt_card_cvv);

        cardNoEditText.setClearIconAndBackground(getResources().getDrawable(R.drawable.btn_clear), getResources().getDrawable(R.drawable.edit_text_bg));
        cardExpiredEditText.setClearIconAndBackground(getResources().getDrawable(R.drawable.btn_clear), getResources().getDrawable(R.drawable.edit_text_bg));
        cvvEditText.setClearIconAndBackground(getResources().getDrawable(R.drawable.btn_clear), getResources().getDrawable(R.drawable.edit_text_bg));

        cardNoErrorLabel = findViewById(R.id.bindcard_lbl_card_no_error);
        cardExpiredErrorLabel = findViewById(R.id.bindcard_lbl_card_expired_error);
        cvvErrorLabel = findViewById(R.id.bindcard_lbl_card_cvv_error);

        navTitleLabel = findViewById(R.id.bindcard_lbl_nav_title);
        agreementLabel = findViewById(R.id.bindcard_lbl_agreement);
        poweredByLabel = findViewById(R.id.bindcard_lbl_poweredby);
        navigationView = findViewById(R.id.bindcard_navigation_view);
        headerView = findViewById(R.id.bindcard_header_view);
        mainLayout = findViewById(R.id.bindcard_main_layout);
        detailsLayout = findViewById(R.id.bindcard_details_linear_layout);
        dividerView = findViewById(R.id.view_divider);
        logoImage = findViewById(R.id.bindcard_logo_cub);
        reminderView = findViewById(R.id.bindcard_reminder_view);

        // mainLayout taking focus is used as the signal that editing has ended; onFocusChange then
        // validates every field.
        mainLayout.setOnFocusChangeListener(this);

        backButton = findViewById(R.id.bindcard_btn_back);
        maskButton = findViewById(R.id.bindcard_btn_mask);
        nextButton = findViewById(R.id.bindcard_btn_next);
        cameraButton = findViewById(R.id.bindcard_btn_camera);

        agreementLabel.setTag(1001);
        poweredByLabel.setTag(1001);
        cardExpiredErrorLabel.setTag(1001);
        cardNoErrorLabel.setTag(1001);
        cvvErrorLabel.setTag(1001);
        cameraButton.setTag(1001);
        nextButton.setTag(1003);

        // The order card number, expiry, CVV is the order in which validateInput walks and
        // validates the fields.
        editTexts = new ArrayList<>();
        editTexts.add(cardNoEditText);
        editTexts.add(cardExpiredEditText);
        editTexts.add(cvvEditText);

        setupListeners();
        hideErrorLabels();

        // When UserDataStore throws SSError the logo is shown with its default locale rather than
        // hidden.
        try {
            updateLogo(UserDataStore.getInstance().isBankLogoHidden());
        }catch (SSError e){
            updateLogo(false);
        }

        // When UserDataStore throws SSError the reminder is hidden.
        try {
            setReminderHidden(UserDataStore.getInstance().isReminderHidden());
        }catch (SSError e){
            setReminderHidden(true);
        }

        // Applies the kit's stored design to the navigation, header and detail views; it runs
        // after the logo and reminder are set up.
        SdkServiceHelper.applyDesign(KitState.getInstance().getDesign(), navigationView, navTitleLabel, backButton, mainLayout, headerView, detailsLayout, null, null);

        cameraButton.setOnClickListener(this::btnCameraOnClicked);
    }

    private void hideErrorLabels() {
        cardNoErrorLabel.setVisibility(View.GONE);
        cardExpiredErrorLabel.setVisibility(View.GONE);
        cvvErrorLabel.setVisibility(View.GONE);
    }

    /**
     * Wires the card number formatter, the expiry date formatter, the CVV check and the shared
     * focus and editor-action handlers that drive auto-advance.
     */
    private void setupListeners() {
        cardNoEditText.setCustomClearableEditTextOnFocusChangeListener(this);
        cardExpiredEditText.setCustomClearableEditTextOnFocusChangeListener(this);
        cvvEditText.setCustomClearableEditTextOnFocusChangeListener(this);

        cardNoEditText.setOnEditorActionListener(SSBindCardActivity.this.createEditorActionListener());

        cardExpiredEditText.setOnEditorActionListener(SSBindCardActivity.this.createEditorActionListener());

        cvvEditText.setOnEditorActionListener(SSBindCardActivity.this.createEditorActionListener());

        cardNoEditText.addTextChangedListener(new TextWatcher() {
            private static final char SPACE = ' ';

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            // Any edit clears the valid icon and the error label and resets the camera button;
            // afterTextChanged then revalidates and may show the icon again through showPanValid.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnCameraVisibility();
                panValidImage.setVisibility(View.GONE);
                cardNoErrorLabel.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Group the card number in blocks of four digits separated by spaces
                for (int i = 1; i < s.length(); i++) {
                    // Indexes 4, 9 and 14 must hold spaces and no other index may; for example,
                    // typing a fifth digit into 1234 gives 12345, and at i equals 4 pos is 5, so a
                    // space is inserted, giving 1234 5.
                    int pos = i + 1;
                    int lastPos = pos % 5;
                    if (lastPos == 0 && s.charAt(i) != SPACE) {
                        // Inserting or deleting in an Editable from afterTextChanged notifies this
                        // watcher again, so the loop reaches a stable grouping over nested calls;
                        // the loop reads s.length() on each pass and so sees the new length.
                        s.insert(i, String.valueOf(SPACE));
                    }
                    else if (lastPos > 0 && s.charAt(i) == SPACE) {
                        s.delete(i, pos);
                    }
                }

                // Editing the card number re-arms auto-advance validation, then validates without
                // forcing this field's own error to show.
                autoAdvance = true;
                validateInput(cardNoEditText, false);
            }
        });

        // Steps the cursor back over a group space so that the next backspace removes a digit and
        // not only the space.
        cardNoEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL)
                {
                    // Acts only on key release; it returns false on every path so the delete
                    // itself is still handled by the field.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        int position = cardNoEditText.getSelectionEnd();
                        if (position > 0) {
                            Editable editable = new SpannableStringBuilder(cardNoEditText.getText());
                            // With 1234 5 and the cursor at 5, the character before it is a digit
                            // and nothing moves; with the cursor at 5 just after 1234 and its
                            // space, it moves to 4, before the space.
                            if (editable.charAt(position - 1) == ' ') {
                                cardNoEditText.setSelection(position - 1);
                            }
                        }

                        return false;
                    }
                }

                return false;
            }
        });

        // Builds the MM/YY form as the user types and moves focus to the CVV field once four
        // digits are present.
        cardExpiredEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Format MM/YY
                String inputString = s.toString();
                // count greater than before means characters were added; at exactly two
                // characters, for example 12, a slash is appended to give 12/ and the cursor is
                // moved to the end.
                if (count > before) {
                    if (inputString.length() == 2) {
                        String outputString = inputString + "/";
                        cardExpiredEditText.setText(outputString);
                        cardExpiredEditText.setSelection(cardExpiredEditText.getText().length());
                    } else if (inputString.length() >= 4 && inputString.charAt(2) != '/') {
                        // Covers pasted or prefilled text without a slash, for example 1225
                        // becomes 12/25; any characters after the fourth are dropped.
                        String outputString = inputString.substring(0, 2) + "/" + inputString.substring(2, 4);
                        cardExpiredEditText.setText(outputString);
                    }
                } else if (start == 2) {
                    // Deleting the slash takes the month digit before it too.
                    String outputString = inputString.substring(0, start - 1) + inputString.substring(start);
                    // For 12/ with the slash deleted, the text is 12 and start is 2, so
                    // substring(0, 1) plus substring(2) gives 1 with the cursor placed at 1.
                    cardExpiredEditText.setText(outputString);
                    cardExpiredEditText.setSelection(start - 1);
                }

                cardExpiredErrorLabel.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus moves to the CVV field whenever four digits are present, even when they
                // fail validation, for example an expired 01/20; only a valid date clears
                // autoAdvance.
                if (validateInput(cardExpiredEditText, false)) {
                    SSBindCardActivity.this.autoAdvance = false;
                    SSBindCardActivity.this.cvvEditText.requestFocus();
                } else {
                    if(s.toString().replace("/", "").length() == 4){
                        SSBindCardActivity.this.cvvEditText.requestFocus();
                    }
                    SSBindCardActivity.this.autoAdvance = true;
                }
            }
        });

        // When the CVV passes, the keyboard is closed and focus goes to mainLayout, which triggers
        // a full validation through onFocusChange.
        cvvEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cvvErrorLabel.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validateInput(cvvEditText, false)) {
                    autoAdvance = false;
                    UIUtil.dismissKeyboard((Activity)KitState.getInstance().getContext());
                    mainLayout.requestFocus();
                } else {
                    autoAdvance = true;
                }
            }
        });
    }

    /**
     * Called from both onCreate and onResume, so on every start and resume any dialogs are closed,
     * the loading view is hidden and the stored error is dropped.
     */
    private void resetState(){
        // Fields are cleared, and the Next button disabled, unless this visit was prefilled from a
        // scan intent.
        if(!prefilledFromIntent){
            clearFields();
        }

        AlertDialogManager.dismiss();
        LoadingDialog.hideLoading();

        lastError = null;

        // Re-registers on every resume because other screens and releaseResources repoint the
        // shared kit context and event listener.
        registerCallbacks();
    }


    /**
     * Shows the valid icon in place of the camera button only when the card number is non-empty
     * and its error label is not visible; validateField calls it after any field passes.
     */
    private void showPanValid(){
        if(cardNoEditText.getText().length() ==0 || cardNoErrorLabel.getVisibility() == View.VISIBLE){
            return;
        }

        panValidImage.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.GONE);
    }

    /**
     * Both values are shared kit state; other screens and releaseResources overwrite them, so this
     * must run again before any callback is expected here.
     */
    private void registerCallbacks(){
        KitState.getInstance().setContext(this);
        KitState.getInstance().setActivityEventListener(this);
    }

    /**
     * Replaces the static delegate for all instances.
     */
    public static void setDelegate(SSBindCardDelegate delegate){
        SSBindCardActivity.delegate = delegate;
    }

    @Override
    public void alertDialogHandlerButtonDidClicked(int buttonIndex, int dialogId) {
        // Dialog 1002 closes the screen before any error is reported.
        if(dialogId == 1002){
            releaseResources();
        }

        // Forwards the stored business error to the bind card listener whichever button was
        // pressed. When no such error is stored, only the dialog 1002 check applies.
        if(this.lastError != null){
            KitState.getInstance().getBindCardListener().onError(this.lastError);

            KitState.getInstance().getBindCardListener().onErrorDialogDismissed(SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard, this.lastError);
        }
    }

    /**
     * releaseResources runs first, so the context passed to cancelBindCard is already the parent
     * activity stored in the design, not this finishing screen.
     */
    public void btnBackOnClicked(View view){
        releaseResources();
        SSMobileWalletKit.cancelBindCard((Activity) KitState.getInstance().getContext());
    }

    public void btnCameraOnClicked(View view){
        // Permission is checked against the parent activity from the design; when it is denied, a
        // single-button alert with no handler and dialog id 0 is shown instead.
        if(PermissionUtil.check(KitState.getInstance().getDesign().getParentActivity(), Manifest.permission.CAMERA) == PermissionUtil.PermissionState.GRANT){
            delegate.ssBindCardDelegateBtnCameraIsPressed();
        }
        else {
            AlertDialogManager.show(
                    this,
                    null,
                    AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 0,
                    getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                    getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_ERROR_MSG_CAMERA_PERMISSION_DENIED),
                    getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                    null);
        }
    }

    /**
     * Also called on every card number edit and every failed card number check, so the camera
     * button comes back whenever the valid icon is removed.
     */
    public void btnCameraVisibility() {
        // Hide the camera button on Android 15+ devices that use 16 KB memory pages
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            // sysconf returns the page size in bytes, so 16384 is the 16 KB case.
            long pageSize = Os.sysconf(OsConstants._SC_PAGE_SIZE);

            if(pageSize == 16384){
                cameraButton.setVisibility(View.GONE);
            }else{
                cameraButton.setVisibility(View.VISIBLE);
            }
        }else{
            cameraButton.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Moving focus to mainLayout already triggers a full validation through onFocusChange when the
     * layout gains focus.
     */
    public void btnMaskOnClicked(View view) {
        UIUtil.dismissKeyboard((Activity) KitState.getInstance().getContext());
        mainLayout.requestFocus();
        // When nextInProgress is set, btnNextOnClicked is the caller; the flag is cleared and the
        // extra validation is skipped.
        if(nextInProgress)
            nextInProgress = false;
        else
            validateInput(null, true);
    }

    /**
     * Submits the current field values; the outcome is handled later by onSSActivityResult or
     * onSSActivityError, since this activity is registered as the kit's event listener.
     */
    public void btnNextOnClicked(View view) {

        long currentTime = System.currentTimeMillis();
        // For example, a click at 5000 ms is accepted, one at 5600 ms is ignored, and one at 6100
        // ms is accepted.
        if (currentTime - lastNextClickTime < 1000) {
            // Prevent multiple clicks within 1 second
            return;
        }
        lastNextClickTime = currentTime;


        this.lastError = null;

        // Must be set before btnMaskOnClicked runs so that call skips its own validation.
        this.nextInProgress = true;

        btnMaskOnClicked(view);

        LoadingDialog.showWithMessage(this, R.style.fade_in_out_animation, getResources().getString(R.string.SSMOBILEWALLETKIT_LOADING_VIEW_MSG_DEFAULT_MSG));

        CardDetails cardDetails = new CardDetails();
        String pan = SSBindCardActivity.this.cardNoEditText.getText().toString();

        // Removes the group spaces from the number and the slash from the date, so 4111 1111 1111
        // 1111 becomes 4111111111111111 and 12/25 becomes 1225.
        if(!StringFormatUtil.isEmptyString(pan))
            pan = pan.replaceAll(" ", "");

        cardDetails.setPan(pan);
        String expiryDate = SSBindCardActivity.this.cardExpiredEditText.getText().toString();
        if(!StringFormatUtil.isEmptyString(expiryDate))
            expiryDate = expiryDate.replaceAll("/", "");
        cardDetails.setExpiryDate(expiryDate);
        cardDetails.setCvv(SSBindCardActivity.this.cvvEditText.getText().toString());

        // The loading dialog shown above stays up until one of the event listener callbacks hides
        // it.
        BindCardModel.getInstance().performBindCard(cardDetails);
    }

    /**
     * Finishes this screen on any result from a started activity, whatever the request or result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }

    /**
     * Builds the screen, registers it with KitState, applies any prefilled scan values from the
     * intent and then resets state; onResume also calls it again to rebuild the screen after a
     * return from the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is inflated, so the inflated views are built with the session's
        // locale.
        CardScanManager.getInstance().applyLocale(this);

        this.setContentView(R.layout.activity_ssbind_card);

        registerCallbacks();

        initViews();

        // Runs after layout, when line counts are known; for each line the CVV label wraps past
        // the first, a newline is prepended to the expiry label so both labels take the same
        // height, for example one newline when the CVV label has two lines.
        cvvLabel.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i < cvvLabel.getLineCount(); i++) {
                    cardExpiredLabel.setText("\n" + cardExpiredLabel.getText());
                }
            }
        });

        // After recreation the saved flag keeps a screen that had already been in the background
        // from applying the intent prefill again.
        if(savedInstanceState != null)
            enteredBackground = savedInstanceState.getBoolean(enterBackgroundKey);

        if(!enteredBackground){
            Bundle bundle = getIntent().getExtras();
            if(bundle != null){
                // Any extras bundle marks this visit as prefilled, so resetState keeps the fields,
                // even when neither card key is present.
                prefilledFromIntent = true;
                String pan = bundle.getString("BIND_CARD_INTENT_PAC");
                if(pan != null){
                    // Splits the number into 4, 4, 4 and remaining digits, for example
                    // 4111111111111111 becomes 4111 1111 1111 1111; the value needs at least 12
                    // characters for these substrings.
                    pan = pan.substring(0,4) + " " + pan.substring(4,8) + " " + pan.substring(8,12)+" "+pan.substring(12,pan.length());
                    cardNoEditText.setText(pan);
                }
                String expiryDate = bundle.getString("BIND_CARD_INTENT_EXPIRY_DATE");
                if(expiryDate != null){
                    // 1225 becomes 12/25; setting the text makes the expiry watcher validate it
                    // and move focus to the CVV field when the date is valid.
                    expiryDate = expiryDate.substring(0,2) + "/" + expiryDate.substring(2,expiryDate.length());
                    cardExpiredEditText.requestFocus();
                    cardExpiredEditText.setText(expiryDate);
                }

                showPanValid();
            }
        }

        btnCameraVisibility();

        // Because prefilledFromIntent may be true at this point, prefilled values survive this
        // reset and the one in onResume.
        resetState();
    }

    /**
     * Serves both mainLayout and the three clearable fields; any view other than mainLayout is
     * cast to CustomClearableEditText.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // mainLayout gaining focus validates every field with errors shown; losing focus does
        // nothing.
        if(v.equals(mainLayout)){
            if(hasFocus)
                validateInput(null, true);
        }else{
            // A field losing focus is validated only while autoAdvance is set, so moves made by
            // the editor action and text watchers after they validate are skipped.
            if(!hasFocus && autoAdvance){
                validateInput((CustomClearableEditText)v, true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause, including opening the camera or a dialog activity, marks the screen for a
        // rebuild on the next resume.
        enteredBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The reset runs before prefilledFromIntent is cleared, so the first resume after a
        // prefill still keeps the values.
        this.resetState();

        prefilledFromIntent = false;

        //If the app entered background while still on this activity,
        //the activity is rebuilt so that the session's locale is applied again
        if(enteredBackground) {

            // update locale again.
            CardScanManager.getInstance().applyLocale(KitState.getInstance().getContext());

            // Re-runs the whole setup with a null bundle; because enteredBackground is still true,
            // the intent prefill is skipped, and the nested resetState clears the fields.
            onCreate(null);
            enteredBackground = false;
        }

    }

    /**
     * Closes the screen through releaseResources and hides any loading view.
     */
    @Override
    public void onSSActivityDismiss() {
        releaseResources();

        LoadingDialog.hideLoading();
    }

    /**
     * Only business errors get a dialog; any other type, or null, just hides the loading view.
     */
    @Override
    public void onSSActivityError(SSMobileWalletKitPayloadType type, SSError error) {
        if(error != null){
            // The error is stored before its message is edited, so the listener later receives the
            // same object with the edited message.
            if(error.getType() == SSErrorType.SSErrorTypeBusiness) {
                this.lastError = error;
                if (StringFormatUtil.isEmptyString(error.getMessage())) {
                    error.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_SERVICE_CURRENTLY_NOT_AVAILABLE_MSG));
                }

                // Appends the code in brackets, so a message Declined with code 8004 is shown as
                // Declined[8004]; an empty code gives Declined[].
                error.setMessage(error.getMessage() + "[" + error.getCode() + "]");

                // Codes 8003, 8004 and 8005 use dialog id 1002, which makes
                // alertDialogHandlerButtonDidClicked close the screen; every other code uses id 0
                // and leaves it open.
                if(!StringFormatUtil.isEmptyString(error.getCode()) && (error.getCode().equalsIgnoreCase("8004") ||
                        error.getCode().equalsIgnoreCase("8005") ||
                        error.getCode().equalsIgnoreCase("8003"))){
                    AlertDialogManager.show(
                            KitState.getInstance().getContext(),
                            this,
                            AlertDialogManager.AlertType.AlertDialogTypeSingleAction,
                            1002,
                            AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                            error.getMessage(),
                            AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                            null);
                }else{
                    AlertDialogManager.show(
                            KitState.getInstance().getContext(),
                            this,
                            AlertDialogManager.AlertType.AlertDialogTypeSingleAction,
                            0,
                            AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
                            error.getMessage(),
                            AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
                            null);
                }

            }
        }



        // Runs for every error, so the loading view shown by btnNextOnClicked is always dismissed.
        LoadingDialog.hideLoading();
    }


    /**
     * Acts only on bind card results with a design and a non-null result; each of the three
     * branches finishes this screen after the next step starts.
     */
    @Override
    public void onSSActivityResult(SSMobileWalletKitPayloadType type, Intent result) {
        if(type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard){
            SSDesignVO design = KitState.getInstance().getDesign();

            if(design != null){
                Intent intent = new Intent();
                if(result!= null) {
                    // A 3DS reference with no ACS URL goes straight to the OTP service with the
                    // payload type taken from the result.
                    if(result.getStringExtra("BIND_CARD_INTENT_ACS_URL") == null && result.getStringExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO")
                            != null){
                        OtpRequest request = new OtpRequest();
                        request.setSecure3dRefNo(result.getStringExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO"));
                        OtpService.getInstance().performOtp(request, (SSMobileWalletKitPayloadType) result.getSerializableExtra("BIND_CARD_INTENT_CURRENT_TYPE"));
                        finish();
                    }else
                            if (result.getStringExtra("BIND_CARD_INTENT_PAC") == null) {

                        // With no PAC in the result, the ACS screen is started from the parent
                        // activity and given the reference, URL, query, term URL and payload type.
                        intent = new Intent(design.getParentActivity(), SSACSActivity.class);
                        intent.putExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO", result.getStringExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO"));
                        intent.putExtra("BIND_CARD_INTENT_ACS_URL", result.getStringExtra("BIND_CARD_INTENT_ACS_URL"));
                        intent.putExtra("BIND_CARD_INTENT_ACS_QUERY", result.getStringExtra("BIND_CARD_INTENT_ACS_QUERY"));
                        intent.putExtra("BIND_CARD_INTENT_ACS_TERM_URL", result.getStringExtra("BIND_CARD_INTENT_ACS_TERM_URL"));
                        intent.putExtra("BIND_CARD_INTENT_CURRENT_TYPE", result.getSerializableExtra("BIND_CARD_INTENT_CURRENT_TYPE"));
                        design.getParentActivity().startActivity(intent);
                        finish();
                    } else {
                        // When a PAC is present, the OTP screen is started with only the PAC.
                        intent = new Intent(design.getParentActivity(), SSOTPActivity.class);
                        intent.putExtra("BIND_CARD_INTENT_PAC", result.getStringExtra("BIND_CARD_INTENT_PAC"));
                        design.getParentActivity().startActivity(intent);
                        finish();
                    }
                }
            }
        }

        // Hidden on every result, including one that is ignored.
        LoadingDialog.hideLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Saves the flag so that onCreate after recreation knows the screen had gone to the
        // background.
        outState.putBoolean(enterBackgroundKey, enteredBackground);
    }

    /**
     * Called from resetState whenever the visit was not prefilled; setting empty text runs each
     * field's watcher as well.
     */
    private void clearFields() {
        cardNoEditText.setText("");
        cardExpiredEditText.setText("");
        cvvEditText.setText("");
        // Disable the Next button
        CardScanManager.getInstance().setButtonEnabled(nextButton, Boolean.FALSE);
    }

    /**
     * Checks one field and returns whether it passes; empty fields fail without showing a message,
     * and displayError false hides the label even when the field fails.
     */
    private boolean validateField(CustomClearableEditText editText, boolean displayError) {
        String text = editText.getText().toString();
        String errorLabelText = null;
        boolean emptyField = false;
        TextView errorLabel = null;
        if (editText == cardNoEditText) {
            // Card Number validation
            String cardNo = text.replace(" ", "");
            errorLabel = cardNoErrorLabel;

            // The check runs on the number with spaces removed, so the group spaces added by the
            // watcher never affect it.
            if (StringFormatUtil.isEmptyString(cardNo)) {
                errorLabelText = getResources().getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_EMPTY_PAN);
                emptyField = true;
            } else if (!StringFormatUtil.checkCreditCardNumberFormat(cardNo)) {
                errorLabelText = getResources().getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_INVALID_PAN);
            }
        } else if (editText == cardExpiredEditText) {
            // Expiration Date validation
            String expiredDate = editText.getText().toString().replace("/", "");
            errorLabel = cardExpiredErrorLabel;

            if (StringFormatUtil.isEmptyString(expiredDate)) {
                errorLabelText = getResources().getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_EMPTY_EXPIRY_DATE);
                emptyField = true;
            } else if (expiredDate.length() != 4 || !DateUtil.checkDateFormat(expiredDate, "MMyy")) {
                // The date must be exactly four digits in MMyy form, for example 1225; a
                // well-formed but past date gets the same invalid message.
                errorLabelText = getResources().getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_INVALID_EXPIRY_DATE);
            } else if (DateUtil.isDateExpired(expiredDate, "MMyy")) {
                errorLabelText = getResources().getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_INVALID_EXPIRY_DATE);
            }
        } else if (editText == cvvEditText) {
            // CVV validation
            errorLabel = cvvErrorLabel;
            // An empty CVV also fails the length check below, so the invalid message replaces the
            // empty one; emptyField stays true, so no message is shown.
            if (StringFormatUtil.isEmptyString(text)) {
                errorLabelText = getResources().getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_EMPTY_CVV);
                emptyField = true;
            }

            // Exactly three numeric characters are required, so 12 or 1234 fail.
            if (text.length() != 3 || !StringFormatUtil.checkNumericFormat(text)) {
                errorLabelText = getResources().getString(R.string.SSMOBILEWALLETKIT_BINDCARD_ERROR_MSG_INVALID_CVV);
            }
        }

        // Handle displaying the error message
        if (errorLabelText != null) {
            // Any failure hides the label when displayError is false; a message is shown only when
            // errors are wanted and the field is not empty.
            if (!displayError) {
                errorLabel.setVisibility(View.GONE);
            } else if (!emptyField) {
                errorLabel.setText(errorLabelText);
                errorLabel.setVisibility(View.VISIBLE);
            }

            // A failing card number also removes the valid icon and resets the camera button.
            if (editText == cardNoEditText) {
                panValidImage.setVisibility(View.GONE);
                btnCameraVisibility();
            }

            return false; // Validation failed
        } else {
            if (errorLabel != null) {
                errorLabel.setVisibility(View.GONE);
            }
            // Called for every passing field, not only the card number; showPanValid itself checks
            // the card number state.
            showPanValid();
            return true; // Validation succeeded
        }
    }

    /**
     * Returns whether the given field, or all fields when it is null, is valid, and updates the
     * Next button along the way.
     */
    private boolean validateInput(CustomClearableEditText currentEditText, boolean displayError) {
        boolean hasError = false;

        if (currentEditText != null) {
            // Hide the error label of the current field
            if (currentEditText == cardNoEditText) {
                cardNoErrorLabel.setVisibility(View.GONE);
            } else if (currentEditText == cardExpiredEditText) {
                cardExpiredErrorLabel.setVisibility(View.GONE);
            } else if (currentEditText == cvvEditText) {
                cvvErrorLabel.setVisibility(View.GONE);
            }

            // First, validate all fields
            for (CustomClearableEditText editText : editTexts) {
                // Every field is checked with errors shown, so invalid non-empty fields other than
                // the current one also show their labels here.
                if (!validateField(editText, true)) {
                    hasError = true; // Set error if any field is invalid
                }
            }

            // If all fields are valid, enable the button
            if (!hasError) {
                // All three fields pass, so Next is enabled whatever field was passed in.
                CardScanManager.getInstance().setButtonEnabled(nextButton, Boolean.TRUE);
                return true; // All fields are valid
            }

            // If validation failed, validate the current field
            if (validateField(currentEditText, displayError)) {
                // Reached only when another field failed; the current field is checked again with
                // the caller's displayError and the Next button is left as it was.
                return true; // Current field is valid
            }

            // Disable the button if the current field failed validation
            CardScanManager.getInstance().setButtonEnabled(nextButton, Boolean.FALSE);
            // Next is disabled only when the current field is itself invalid.
            return false; // Validation failed for the current field

        } else {
                // Validate all fields if no specific field
            hideErrorLabels();
            // With no current field, every label is hidden first and then each field is checked
            // with the caller's displayError, so only current failures show.
            for (CustomClearableEditText editText : editTexts) {
                if (!validateField(editText, displayError)) {
                    hasError = true; // Set error if any field is invalid
                }
            }

            // Next is enabled exactly when all three fields pass.
            if (!hasError) {
                CardScanManager.getInstance().setButtonEnabled(nextButton, Boolean.TRUE);
            } else{
                CardScanManager.getInstance().setButtonEnabled(nextButton, Boolean.FALSE);
            }

            return !hasError; // Return true if all fields are valid
        }
    }

    private void releaseResources(){
        // Hands the kit context back to the parent activity and drops this event listener before
        // finishing, so later kit callbacks are not routed to this activity.
        KitState.getInstance().setContext(KitState.getInstance().getDesign().getParentActivity());
        KitState.getInstance().setActivityEventListener(null);

        // Finishes only after the context and listener are handed back, so callbacks that arrive
        // later reach the parent activity and not this screen.
        finish();
    }

}
