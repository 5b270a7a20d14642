/*
 * Gives the web layer one position fix as latitude, longitude and accuracy, taken from the
 * platform location manager. Fine or coarse permission is required and is requested when missing.
 * The newest last-known fix is returned if it is at most five minutes old. Otherwise every enabled
 * provider listens at once, and the first fix resolves the call; if none arrives within thirty
 * seconds, the call is rejected. A shared flag lets the first fix, the timeout or a registration
 * failure settle the call exactly once and remove all listeners.
 */
package cloud.dorlavo.apperp;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "SystemLocation",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "coarseLocation", strings = { Manifest.permission.ACCESS_COARSE_LOCATION })
    }
)
public class SystemLocationPlugin extends Plugin {
    // 30000 ms, so the call is rejected thirty seconds after the listeners are registered.
    private static final long LOCATION_TIMEOUT_MS = 30_000;
    // 5 × 60 × 1000 = 300000 ms, the oldest cached fix still returned directly.
    private static final long FRESH_LOCATION_MAX_AGE_MS = 5 * 60 * 1000;

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (!hasLocationPermission()) {
            // Both aliases are requested together, and either one being granted is enough for
            // hasLocationPermission.
            requestPermissionForAliases(
                new String[]{ "location", "coarseLocation" },
                call,
                "locationPermissionCallback"
            );
            return;
        }

        obtainLocation(call);
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        if (!hasLocationPermission()) {
            // Rejects only when neither permission was granted. Coarse alone continues, with the
            // network provider only.
            call.reject("定位权限被拒绝", "PERMISSION_DENIED");
            return;
        }

        obtainLocation(call);
    }

    private boolean hasLocationPermission() {
        return getPermissionState("location") == PermissionState.GRANTED
            || getPermissionState("coarseLocation") == PermissionState.GRANTED;
    }

    private void obtainLocation(PluginCall call) {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            call.reject("定位服务不可用", "UNAVAILABLE");
            return;
        }

        // Network is used with either permission, but GPS only with fine permission. An empty list
        // means no usable provider is switched on.
        List<String> providers = enabledProviders(locationManager);
        if (providers.isEmpty()) {
            call.reject("系统定位服务未开启", "SERVICE_DISABLED");
            return;
        }

        try {
            Location freshest = freshestLastKnownLocation(locationManager);
            // For example, a fix taken 120 s ago is under 300000 ms, so it resolves at once and no
            // provider is started.
            if (freshest != null && locationAgeMs(freshest) <= FRESH_LOCATION_MAX_AGE_MS) {
                call.resolve(positionResult(freshest));
                return;
            }

            requestSingleUpdate(call, locationManager, providers);
        } catch (SecurityException error) {
            call.reject("定位权限被拒绝", "PERMISSION_DENIED");
        }
    }

    private List<String> enabledProviders(LocationManager locationManager) {
        List<String> providers = new ArrayList<>();
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (getPermissionState("location") == PermissionState.GRANTED
            && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        return providers;
    }

    private Location freshestLastKnownLocation(LocationManager locationManager) {
        Location freshest = null;
        // Passive is checked too, so fixes requested by other apps count. A provider unknown on
        // the device throws IllegalArgumentException, and one that needs fine permission on older
        // versions throws SecurityException; either is skipped. Elapsed-realtime timestamps
        // ignore wall-clock changes.
        for (String provider : new String[]{ LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Only a strictly newer fix replaces the current one, so a tie keeps the fix from
                // the earlier provider.
                if (location != null && (freshest == null || location.getElapsedRealtimeNanos() > freshest.getElapsedRealtimeNanos())) {
                    freshest = location;
                }
            } catch (IllegalArgumentException | SecurityException ignored) {
            }
        }
        return freshest;
    }

    private void requestSingleUpdate(
        PluginCall call,
        LocationManager locationManager,
        List<String> providers
    ) {
        // Listener callbacks and the timeout both run on the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        // Only the ending that flips this flag from false to true resolves or rejects the call;
        // later endings return early.
        AtomicBoolean finished = new AtomicBoolean(false);
        List<LocationListener> listeners = new ArrayList<>();
        // A one-element array lets listeners created before the timeout lambda refer to it once it
        // is assigned.
        Runnable[] timeoutRunnable = new Runnable[1];

        // One listener per provider, kept in the same order as providers, so each can be
        // registered and removed on its own.
        for (int index = 0; index < providers.size(); index += 1) {
            listeners.add(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!finished.compareAndSet(false, true)) {
                        return;
                    }

                    // Cancelling the timeout and removing every listener stops the other providers
                    // from reporting after the call has settled.
                    handler.removeCallbacks(timeoutRunnable[0]);
                    removeListeners(locationManager, listeners);
                    call.resolve(positionResult(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            });
        }

        timeoutRunnable[0] = () -> {
            if (!finished.compareAndSet(false, true)) {
                return;
            }

            removeListeners(locationManager, listeners);
            call.reject("获取定位超时", "TIMEOUT");
        };

        try {
            for (int index = 0; index < providers.size(); index += 1) {
                // Zero minimum time and distance ask for updates as soon as they are available,
                // and only the first one is used.
                locationManager.requestLocationUpdates(
                    providers.get(index),
                    0L,
                    0F,
                    listeners.get(index),
                    Looper.getMainLooper()
                );
            }
        } catch (SecurityException error) {
            // The flag is set first, so a listener registered before the failure can no longer
            // resolve the call after this rejection.
            finished.set(true);
            removeListeners(locationManager, listeners);
            call.reject("定位权限被拒绝", "PERMISSION_DENIED");
            return;
        }

        // The timeout is posted only after every registration succeeds, so the failure path never
        // leaves it pending.
        handler.postDelayed(timeoutRunnable[0], LOCATION_TIMEOUT_MS);
    }

    private void removeListeners(LocationManager locationManager, List<LocationListener> listeners) {
        for (LocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
    }

    // The fix's age is measured on the same elapsed clock that stamped it. For example,
    // 120000000000 ns / 1000000 = 120000 ms.
    private long locationAgeMs(Location location) {
        // Nanoseconds to milliseconds.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000;
    }

    private JSObject positionResult(Location location) {
        JSObject result = new JSObject();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        // Accuracy is the radius in meters reported by the provider.
        result.put("accuracy", location.getAccuracy());
        return result;
    }
}
