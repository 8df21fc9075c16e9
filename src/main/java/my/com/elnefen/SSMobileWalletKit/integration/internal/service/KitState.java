/*
 * Holds one shared set of wallet kit state for the process: the result listeners, the config,
 * design and context, the session id, a location callback, the processing and active flags, and
 * the last reported error. Callers reach it through getInstance, which creates the object lazily
 * under a class lock. reset wipes only config and design and restores active, while clearInstance
 * drops the whole object so the next getInstance starts from defaults. Setting the bind-card or
 * payment listener also replaces the general kit listener.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import android.content.Context;

import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletBindCardListener;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletKitListener;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletPaymentListener;
import my.com.elnefen.SSMobileWalletKit.vo.SSConfigVO;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;

import org.junit.Assert;

/**
 * Process-wide kit state: listeners, config, design, context, session id, location callback,
 * processing and active flags, and the last error.
 */
public class KitState {

    // Singleton
    private static volatile KitState instance = null; // instance

    private String sessionId;

    /**
     * Holds whichever of the general, bind-card or payment listeners was set last, because the two
     * specific setters also write this field.
     */
    private SSMobileWalletKitListener kitListener = null;
    private SSMobileWalletBindCardListener bindCardListener = null;
    private SSMobileWalletPaymentListener paymentListener = null;
    private ActivityEventListener activityEventListener = null;

    private SSConfigVO config = null;
    private SSDesignVO design = null;
    private Context context = null;

    private LocationCallback locationCallback = null;
    private boolean processing = false;
    private boolean active = true;

    private SSError lastError = null;

    /**
     * The constructor is public, so this JUnit assertion is its only guard: once instance is set,
     * any direct new KitState() throws AssertionError. getInstance calls it only while instance is
     * still null, so the assertion passes there.
     */
    public KitState() {
        // singleton: avoid re-instantiation
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }

    // Singleton
    public static final KitState getInstance() {
        // The volatile field lets this unlocked check skip the lock once the object exists. The
        // second check inside the lock stops two threads that both saw null from each building an
        // object.
        if (instance == null) {
            synchronized (KitState.class) {
                if (instance == null) {
                    instance = new KitState();
                }
            }
        }

        return instance;
    }

    /**
     * Clears only config and design and restores active. Listeners, context, session id, location
     * callback, processing and lastError are kept. The key store and user data are cleared even when no
     * instance exists.
     */
    public static final void reset() {
        // Runs only when an instance exists. getInstance is not called here, so reset never
        // creates one.
        if (instance != null) {
            instance.config = null;
            instance.design = null;
            instance.active = true;
        }

        AppKeyStore.getInstance().setKey(null);
        UserDataStore.getInstance().clearUserData();
    }

    /**
     * Sometimes we need to force to re-construct the data from scratch
     */
    public static final void clearInstance() {
        // Leaves AppKeyStore and UserDataStore alone. The next getInstance builds a new object
        // with null listeners, active true and processing false.
        instance = null;

    }

    public void setKitListener(SSMobileWalletKitListener listener) {
        this.kitListener = listener;
    }

    public SSMobileWalletBindCardListener getBindCardListener() {
        return bindCardListener;
    }

    public SSConfigVO getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public SSDesignVO getDesign() {
        return design;
    }

    public SSError getLastError() {
        return lastError;
    }

    public SSMobileWalletKitListener getKitListener() {
        return kitListener;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SSMobileWalletPaymentListener getPaymentListener() {
        return paymentListener;
    }

    public LocationCallback getLocationCallback() {
        return locationCallback;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setBindCardListener(SSMobileWalletBindCardListener listener) {
        this.bindCardListener = listener;
        this.setKitListener(listener);
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public void setPaymentListener(SSMobileWalletPaymentListener listener) {
        this.paymentListener = listener;
        // This overrides the kit listener in the same way as setBindCardListener: after
        // setBindCardListener(a) and then setPaymentListener(b), getKitListener returns b.
        this.setKitListener(listener);
    }

    public ActivityEventListener getActivityEventListener() {
        return activityEventListener;
    }

    public void setActivityEventListener(ActivityEventListener activityEventListener) {
        this.activityEventListener = activityEventListener;
    }

    public void setConfig(SSConfigVO config) {
        this.config = config;
    }

    public void setDesign(SSDesignVO design) {
        this.design = design;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLastError(SSError lastError) {
        this.lastError = lastError;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
