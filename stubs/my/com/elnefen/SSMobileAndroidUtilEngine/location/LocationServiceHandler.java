/* Stand-in for the maker's Android util library (not served): location through LocationManager. */
package my.com.elnefen.SSMobileAndroidUtilEngine.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.Map;

import my.com.elnefen.SSMobileAndroidUtilEngine.AndroidUtilAPI;
import my.com.elnefen.SSMobileAndroidUtilEngine.common.PermissionUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;

/**
 * Follows the device location with Android's LocationManager, for the context given to
 * AndroidUtilAPI.init, and keeps the last fix.
 */
public class LocationServiceHandler {

    private static final Map<LocationProviderType, LocationServiceHandler> instances =
            new EnumMap<LocationProviderType, LocationServiceHandler>(LocationProviderType.class);

    private LocationServiceHandlerListener delegate;
    private volatile String latitude;
    private volatile String longitude;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }
    };

    private LocationServiceHandler() {}

    /**
     * @return the one instance for this type
     */
    public static synchronized LocationServiceHandler getInstance(LocationProviderType type) {
        LocationServiceHandler instance = instances.get(type);
        if (instance == null) {
            instance = new LocationServiceHandler();
            instances.put(type, instance);
        }
        return instance;
    }

    public void setDelegate(LocationServiceHandlerListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Without a fine or coarse location permission the delegate gets error 9950, and with neither
     * the GPS nor the network provider on, 9951. Otherwise the last known fix, if any, is stored
     * and reported, updates from the first enabled provider (GPS before network) are requested on
     * the main looper, and the delegate is told to wait for them. Like Android's own location
     * call backs, the delegate hears all this on the main looper, whichever thread starts it. The
     * flag is accepted and unused.
     */
    public void startLocationUpdates(boolean flag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    private void start() {
        Context context = AndroidUtilAPI.getAppContext();
        if (PermissionUtil.check(context, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionUtil.PermissionState.GRANT
                && PermissionUtil.check(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PermissionUtil.PermissionState.GRANT) {
            delegate.locationServiceHandlerDidReceiveError(locationError("9950"), false);
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (provider == null) {
            delegate.locationServiceHandlerDidReceiveError(locationError("9951"), false);
            return;
        }
        Location lastKnown = manager.getLastKnownLocation(provider);
        if (lastKnown != null) {
            report(lastKnown);
        }
        manager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
        delegate.locationServiceHandlerWaitLocationUpdate();
    }

    /**
     * @return the latitude of the last fix, or null before any
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude of the last fix, or null before any
     */
    public String getLongitude() {
        return longitude;
    }

    private void report(Location location) {
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        if (delegate != null) {
            delegate.locationServiceHandlerDidReceiveLocation(latitude, longitude,
                    String.valueOf(location.getAccuracy()));
        }
    }

    private static SSError locationError(String code) {
        return new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, code,
                null, null, null, null);
    }
}
