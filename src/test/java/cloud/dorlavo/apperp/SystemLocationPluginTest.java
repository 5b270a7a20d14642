/*
 * Tests SystemLocation's getCurrentPosition. A recent cached location is returned at once.
 * Otherwise live updates are requested on enabled providers, with a 30-second timeout. A refused
 * permission or no usable provider gives a coded error. Setup disables the network and GPS
 * providers so each test enables only what it needs.
 */
package cloud.dorlavo.apperp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SystemLocationPluginTest {
    private MainActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void start() {
        activity = PluginCalls.start();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /**
     * Stamps the location with the current elapsed realtime; advancing the looper's clock
     * afterwards ages it.
     */
    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        location.setAccuracy(12f);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void grantFineAndCoarse() {
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private JSONObject getCurrentPosition() throws Exception {
        return PluginCalls.call(activity, "SystemLocation", "getCurrentPosition", new JSONObject());
    }

    @Test
    public void returnsTheFreshestRecentCachedFixAtOnce() throws Exception {
        grantFineAndCoarse();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 39.0));
        // Ten seconds pass, so the network location becomes ten seconds older than the passive one
        // set next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 39.9));

        JSONObject data = getCurrentPosition().getJSONObject("data");

        // The newer passive location at 39.9 wins over the network one at 39.0.
        assertEquals(39.9, data.getDouble("latitude"), 1e-9);
        assertEquals(116.4, data.getDouble("longitude"), 1e-9);
        assertEquals(12.0, data.getDouble("accuracy"), 1e-6);
        // No update listener means the cached location was enough and nothing live was requested.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void refusedPermissionRejectsPermissionDenied() throws Exception {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String callbackId = PluginCalls.send(activity, "SystemLocation", "getCurrentPosition", new JSONObject());
        // Answering with no permission granted rejects with the PERMISSION_DENIED code.
        PluginCalls.answerPermissions(activity);

        JSONObject error = PluginCalls.reply(callbackId).getJSONObject("error");

        assertEquals("定位权限被拒绝", error.getString("message"));
        assertEquals("PERMISSION_DENIED", error.getString("code"));
    }

    @Test
    public void coarseGrantedLeavesGpsUnusedSoNoProviderRejectsServiceDisabled() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String callbackId = PluginCalls.send(activity, "SystemLocation", "getCurrentPosition", new JSONObject());
        // With only coarse granted, GPS is not used, and network is disabled, so no provider
        // remains.
        PluginCalls.answerPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        JSONObject reply = PluginCalls.reply(callbackId);

        assertEquals("SERVICE_DISABLED", reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void staleCachedFixLeadsToOneLiveFixFromAnyProvider() throws Exception {
        grantFineAndCoarse();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10.0));
        // Six minutes of aging make the cached network location too old to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        String callbackId = PluginCalls.send(activity, "SystemLocation", "getCurrentPosition", new JSONObject());
        // One listener per enabled provider: network and GPS.
        PluginCalls.await("listeners on both providers", () -> locations.getLocationUpdateListeners().size() == 2);

        // The first live location, from any provider, resolves the call and removes both
        // listeners.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2));
        JSONObject data = PluginCalls.reply(callbackId).getJSONObject("data");

        assertEquals(31.2, data.getDouble("latitude"), 1e-9);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noFixWithinThirtySecondsRejectsTimeoutAndStopsUpdates() throws Exception {
        grantFineAndCoarse();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String callbackId = PluginCalls.send(activity, "SystemLocation", "getCurrentPosition", new JSONObject());
        PluginCalls.await("a listener", () -> !locations.getLocationUpdateListeners().isEmpty());

        // The timeout is posted just after the listeners register, on the plugin's thread.
        PluginCalls.await("the timeout", () -> {
            // Each round advances the clock 31 seconds, past the 30-second limit; the loop repeats
            // until the reply exists, because the timeout may not be posted yet on the first
            // round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return PluginCalls.hasReply(callbackId);
        });

        assertEquals("TIMEOUT", PluginCalls.reply(callbackId).getJSONObject("error").getString("code"));
        // The timeout also unregisters the update listeners.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
