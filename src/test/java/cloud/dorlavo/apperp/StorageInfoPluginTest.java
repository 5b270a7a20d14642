/*
 * Checks that StorageInfo reports bytes from the statistics of the volume under the app's files
 * directory.
 */
package cloud.dorlavo.apperp;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageInfoPluginTest {
    @Test
    public void reportsUsableAndTotalBytesOfTheFilesVolume() throws Exception {
        MainActivity activity = PluginCalls.start();
        // Arguments are block count 1000, free blocks 300 and available blocks 200.
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 300, 200);

        JSONObject data = PluginCalls.call(activity, "StorageInfo", "getStorageInfo", new JSONObject()).getJSONObject("data");

        // Free storage uses the 200 available blocks, not the 300 free ones, times the shadow's
        // 4096-byte block size.
        assertEquals(200L * 4096, data.getLong("freeStorage"));
        assertEquals(1000L * 4096, data.getLong("totalStorage"));
    }
}
