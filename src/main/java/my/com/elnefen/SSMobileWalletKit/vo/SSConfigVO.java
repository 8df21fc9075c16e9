/*
 * Plain settings holder with two logging flags, an Android Context, a locale string and a
 * GPS-dialog flag, each with one getter and one setter. Unlike the response classes, it does not
 * extend SSResponseVO. Nothing is validated, so the Context and the locale read null until they
 * are set.
 */
package my.com.elnefen.SSMobileWalletKit.vo;

import android.content.Context;

public class SSConfigVO 
{
	
	private boolean enableLogging;
	
	private boolean enableFileLogging;
	
	private Context  applicationContext;

	private String   applicationLocale;
	
	/**
	 * Starts true, while the two logging flags default to false, so the dialog prompt stays on
	 * unless a caller turns it off.
	 */
	private boolean  promptGpsEnableDialog = true;
	
	public Context getApplicationContext() {
		return applicationContext;
	}

	public String getApplicationLocale() {
		return applicationLocale;
	}

	public boolean isEnableFileLogging() {
		return enableFileLogging;
	}

	public boolean isEnableLogging() {
		return enableLogging;
	}

	public boolean isPromptGpsEnableDialog() {
		return promptGpsEnableDialog;
	}

	public void setApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void setApplicationLocale(String applicationLocale) {
		this.applicationLocale = applicationLocale;
	}

	public void setEnableFileLogging(boolean enableFileLogging) {
		this.enableFileLogging = enableFileLogging;
	}
	
	public void setEnableLogging(boolean enableLogging) {
		this.enableLogging = enableLogging;
	}

	public void setPromptGpsEnableDialog(boolean promptGpsEnableDialog) {
		this.promptGpsEnableDialog = promptGpsEnableDialog;
	}

	
}
