package my.com.elnefen.SSMobileWalletKit.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * <b>Description of SSACSActivity</b><br>
 * It used to authenticate the user with their bank's server to bind the card for charging. It also used to charge the payment after bind the card with OTP.<br>
 * <p>
 * {@link #loadAcsPage()} posts the acs query to the acs url and overrides onPageFinished to check whether the loaded url contains the term_url; once it does,
 * it will invoke {@link #submitAuthentication()} to complete the process.<br>
 * If any error occurs in between in the web view page, {@link #handleError(String)} will be invoked to notify user any occurring error(s).
 * </p>
 */
public class SSACSActivity extends Activity implements ActivityEventListener, AlertDialogHandler {

	/*acs url, acs query, term url and threeDReferenceNo getting from the intent extra to check for different purposes*/
	private String 	acsUrl 						= null;
	private String 	acsQuery 					= null;
	private String 	termUrl 					= null;
	private String 	threeDReferenceNo 			= null;
	
	/*current payload type to check whether the current service is bind card service or charge service*/
	private SSMobileWalletKitPayloadType payloadType = null;
	private SSMobileWalletKitPayloadType dismissPayloadType = SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeBindCard;
	
	/*cardId sent with the OTP request when charging*/
	private String cardId = null;
	
	//Storage
	private SSError dismissError;
	private SSError error = null;
	
	//UI elements
	private WebView 		webView;
	private View			navigationView;
	private LinearLayout 	headerView;
	private TextView 		navTitleLabel;
	private ImageButton 	closeButton;
	
	/**
	 * Hides the loading dialog and, for a non-null code, stores the error and shows a single OK
	 * alert. Tapping OK reaches alertDialogHandlerButtonDidClicked, which reports the error to the
	 * listener and closes the screen.
	 */
	private void handleError(String errorCode) {
		
		LoadingDialog.hideLoading();

		if (null != errorCode) {
			SSError ssError = new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, errorCode, null, null, null, null);

			// Only code 9006 takes its message from SdkServiceHelper; every other code, e.g. an
			// HTTP status of 500, shows the generic unavailable text tagged "[9006]".
			if (errorCode.equals("9006") ) {
				ssError.setMessage(SdkServiceHelper.getErrorMessageWithCode(ssError.getCode()));
			}
			else {
				ssError.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_SERVICE_CURRENTLY_NOT_AVAILABLE_MSG) + "[9006]");
			}

			// Must be set before the alert is shown, because the button handler does nothing while
			// error is null.
			error = ssError;

			AlertDialogManager.show(this, this,
					AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 0,
					getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
					ssError.getMessage(),
					getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
					null);
		}
	}
	
	/**
	 * <b>Description of bindViews</b><br>
	 * To bind the view elements in this Activity
	 */
	private void bindViews() {
		/*To bind those web view related elements*/
		this.webView 			= findViewById(R.id.acs_web_view);

		// Store Views
		this.navigationView		= findViewById(R.id.acs_navigation_view);
		this.headerView			= findViewById(R.id.acs_header_view);

		// Labels
		this.navTitleLabel 		= findViewById(R.id.acs_lbl_nav_title);

		// Buttons
		this.closeButton 		= findViewById(R.id.acs_btn_close);
		
		SdkServiceHelper.applyDesign(KitState.getInstance().getDesign(), this.navigationView, this.navTitleLabel, this.closeButton, null, this.headerView, null, null, null);
	}
	
	/**
	 * To initialize when getting into this activity.
	 */
	private void initialize() {

		this.bindViews();

		//Load the acsUrl to the WebView
		this.loadAcsPage();
	}
	
	/**
	 * Load acsUrl into the WebView
	 */
	private void loadAcsPage() {

		//Enable Javascript
		this.webView.getSettings().setJavaScriptEnabled(true);

		//enable DOM storage
		this.webView.getSettings().setDomStorageEnabled(true);

		//Assign WebChromeClient
		this.webView.setWebChromeClient(new WebChromeClient());

		// The client is installed before postUrl, so callbacks for the very first load are seen.
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String loadedUrl) {
				// termUrl must be non-null here: it is read on every finished page, and a missing
				// extra throws below.
				LoadingDialog.hideLoading();

				super.onPageFinished(view, loadedUrl);

				/*To check if the page finished loading is the last page and onPageFinished is called a change of loading state (progress = 100)*/
				if (loadedUrl.toLowerCase().contains((SSACSActivity.this.termUrl.toLowerCase()))) {
					// The term URL is matched case-insensitively as a substring, so a term page
					// with extra query parameters still matches.
					if (view.getProgress() == 100) {
						SSACSActivity.this.submitAuthentication();
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Every page start, redirects included, shows the loading dialog; onPageFinished
				// and handleError hide it again.
				LoadingDialog.showWithMessage(SSACSActivity.this,R.style.fade_in_out_animation, getResources().getString(R.string.SSMOBILEWALLETKIT_LOADING_VIEW_MSG_DEFAULT_MSG));
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Favicon requests are made by the WebView itself, so their failures are ignored
				// rather than ending the flow.
				if(!failingUrl.toLowerCase().contains("favicon.ico".toLowerCase())) {
					handleError(String.valueOf(errorCode));
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

				if(!request.getUrl().toString().toLowerCase().contains(("favicon.ico".toLowerCase()))) {
					/* A 404 is only reported when it comes from the acs url itself */
					if (!String.valueOf(errorResponse.getStatusCode()).equals("404") ||
							SSACSActivity.this.acsUrl.toLowerCase().equals(request.getUrl().toString().toLowerCase())) {
						// The acs URL check compares the whole URL ignoring case, so a 404 on any
						// other resource, such as a script or image, is ignored.
						handleError(String.valueOf(errorResponse.getStatusCode()));
					}
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

				/*SSL certificate errors are reported as failures*/
			    if (AndroidKitContext.getLogger() != null && AndroidKitContext.getLogger().isDebugEnabled()) {
			        AndroidKitContext.getLogger().debug("No Bypass SSL");
			    }

				// The handler is never told to proceed, and the primary SSL error number is shown
				// as the error code.
				handleError(String.valueOf(error.getPrimaryError()));
			}
		});


		/*Post the acs query to the acs url*/
		this.webView.postUrl(SSACSActivity.this.acsUrl, SSACSActivity.this.acsQuery.getBytes());
	}
	
	
	private void submitAuthentication() {
		
		// Clears any stored error so a later dialog tap does not report an earlier failure while
		// the OTP request runs.
		this.error = null;
		
		LoadingDialog.showWithMessage(this, R.style.fade_in_out_animation, this.getResources().getString(R.string.SSMOBILEWALLETKIT_LOADING_VIEW_MSG_DEFAULT_MSG));
		
		OtpRequest request = new OtpRequest();
		request.setSecure3dRefNo(this.threeDReferenceNo);
		// Only the charge flow sends a card id; the bind card flow sends the 3-D reference number
		// alone.
		if (this.payloadType == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus) {
    		request.setCardId(cardId);
		}
    	OtpService.getInstance().performOtp(request,this.payloadType);
		
	}
	
	/**
	 * Runs from both onCreate and onResume, so on first start it runs twice. Each run dismisses
	 * the loading dialog and any open alert but an error's, and registers this activity with
	 * KitState again.
	 */
	private void readIntentExtras() {
		//Extract the acs_url, acs_query, term_url parms from the intent extra
		this.acsUrl					= this.getIntent().getStringExtra("BIND_CARD_INTENT_ACS_URL");
		this.acsQuery				= this.getIntent().getStringExtra("BIND_CARD_INTENT_ACS_QUERY");
		this.termUrl				= this.getIntent().getStringExtra("BIND_CARD_INTENT_ACS_TERM_URL");
		this.threeDReferenceNo		= this.getIntent().getStringExtra("BIND_CARD_INTENT_THREE_D_REFERENCE_NO");
		this.payloadType 			= (SSMobileWalletKitPayloadType)this.getIntent().getSerializableExtra("BIND_CARD_INTENT_CURRENT_TYPE");

		// cardId keeps its previous value when the extra is absent.
		if (this.getIntent().hasExtra("CHARGE_APP_INTENT_CARD_ID")) {
			this.cardId = this.getIntent().getStringExtra("CHARGE_APP_INTENT_CARD_ID");
		}

		// An alert whose error is still stored waits for its OK, so it stays on a resume.
		if (null == this.error) {
			AlertDialogManager.dismiss();
		}
		LoadingDialog.hideLoading();

		this.registerListeners();
	}
	
	private void registerListeners() {
		// Makes this activity the KitState context, which the 8002 to 8005 alerts and the close
		// button use.
		KitState.getInstance().setContext(this);
		KitState.getInstance().setActivityEventListener(this);
	}
		@Override
		public void alertDialogHandlerButtonDidClicked(int buttonIndex, int dialogId) {
			
			// Acts only when an error was stored. OTP reports to the bind card listener, charge
			// status to the payment listener, and any other type just closes.
			if (null != this.error) {
				switch(this.payloadType) {
					case SSMobileWalletKitPayloadTypeOTP: {
		    			KitState.getInstance().getBindCardListener().onError(this.error);
		    			KitState.getInstance().getBindCardListener().onErrorDialogDismissed(this.payloadType,this.error);
		    			break;
					}
					case SSMobileWalletKitPayloadTypeChargeAppStatus: {
						KitState.getInstance().getPaymentListener().onError(this.error);
		    			KitState.getInstance().getPaymentListener().onErrorDialogDismissed(this.payloadType,this.error);   
		    			break;
					}
					default: {
						break;
					}
	    		}
				
				this.releaseAndFinish();
			}		
		}
		
		// Button click events

		public void btnCloseOnClicked(View sender) {
			// The activity is finished before cancelling; the cancel call goes to whatever context
			// KitState holds at that point.
			this.releaseAndFinish();

			if (this.payloadType == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus) {
				SSMobileWalletKit.cancelPaymentOTP((Activity)KitState.getInstance().getContext());
			}
			else {
				SSMobileWalletKit.cancelBindCard((Activity)KitState.getInstance().getContext());
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {

			super.onActivityResult(requestCode, resultCode, data);
			// Any result from a launched activity closes this one.
			this.finish();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			CardScanManager.getInstance().applyLocale(this);

			this.setContentView(R.layout.activity_ssacs);
			
			/*To read the extra from the previous activity*/
			this.readIntentExtras();
			
			this.initialize();
		}

		@Override
		protected void onResume() {

			super.onResume();

			this.readIntentExtras();
		}
		
		@Override
		public void onSSActivityDismiss() {
			this.releaseAndFinish();
			LoadingDialog.hideLoading();
		}

		@Override
		public void onSSActivityError(SSMobileWalletKitPayloadType type, SSError error) {
			
			// Only business errors are shown; any other error type just hides the loading dialog.
			if (null != error && error.getType() == SSErrorType.SSErrorTypeBusiness) {
				this.error = error;

				if (StringFormatUtil.isEmptyString(error.getMessage())) {
					error.setMessage(AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_SERVICE_CURRENTLY_NOT_AVAILABLE_MSG));
				}
				// The code is appended in brackets, e.g. message "Card declined" with code "8004"
				// becomes "Card declined[8004]"; an empty message is first replaced by the generic
				// unavailable text.
				error.setMessage(error.getMessage() + "[" + error.getCode() + "]");

				// Codes 8003 to 8005 use dialog id 1003 and 8002 uses 1004, both shown on the
				// KitState context; other codes use id 0 on this activity. The button handler
				// ignores the id.
				if (!StringFormatUtil.isEmptyString(error.getCode()) &&
						(error.getCode().equalsIgnoreCase("8004") ||
								error.getCode().equalsIgnoreCase("8005") ||
								error.getCode().equalsIgnoreCase("8003"))) {

					AlertDialogManager.show(KitState.getInstance().getContext(), this, //Callback - to check on the button tapped
							AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 1003,
							AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
							error.getMessage(),
							AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
							null);
				}
				else if("8002".equalsIgnoreCase(error.getCode())) {
					AlertDialogManager.show(KitState.getInstance().getContext(), this, //Callback - to check on the button tapped
							AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 1004,
							AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
							error.getMessage(),
							AndroidKitContext.getAppContext().getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
							null);
				}
				else {
					AlertDialogManager.show(this, this, //Callback - to check on the button tapped
							AlertDialogManager.AlertType.AlertDialogTypeSingleAction, 0,
							getResources().getString(R.string.SSMOBILEWALLETKIT_ALERT_GENERAL_ERROR_TITLE),
							error.getMessage(),
							getResources().getString(R.string.SSMOBILEWALLETKIT_GENERAL_BUTTON_TITLE_OK),
							null);
				}
			}

			LoadingDialog.hideLoading();
		}

		@Override
		public void onSSActivityResult(SSMobileWalletKitPayloadType type, Intent intent) {
			
			// Only OTP and charge status results close the screen. The listener always gets
			// dismissPayloadType, which stays bind card even for a charge.
			if (type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP ||
					type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus) {
				
				this.releaseAndFinish();
				
				if (type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeOTP) {
	    			KitState.getInstance().getBindCardListener().SSMobileWalletKitDidDismissScreen(this.dismissPayloadType,this.dismissError);
				}
				else if (type == SSMobileWalletKitPayloadType.SSMobileWalletKitPayloadTypeChargeAppStatus) {
					KitState.getInstance().getPaymentListener().SSMobileWalletKitDidDismissScreen(this.dismissPayloadType,this.dismissError);
				}
			}
			
			LoadingDialog.hideLoading();
		}
		
		private void releaseAndFinish() {

			// Hands KitState back to the design's parent activity and drops this activity as error
			// listener before finishing, so later errors do not reach a finished activity.
			KitState.getInstance().setContext(KitState.getInstance().getDesign().getParentActivity());
			KitState.getInstance().setActivityEventListener(null);

			this.finish();
		}
}
