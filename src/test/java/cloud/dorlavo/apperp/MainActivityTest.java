/*
 * Checks that MainActivity registers the four plugins with its bridge and that a page call to
 * StorageInfo comes back as a success.
 */
package cloud.dorlavo.apperp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFourPluginsAndAnswersACallFromThePage() throws Exception {
        MainActivity activity = PluginCalls.start();

        Bridge bridge = activity.getBridge();
        for (String plugin : new String[]{ "AppUpdate", "StorageInfo", "JPush", "SystemLocation" }) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        JSONObject reply = PluginCalls.call(activity, "StorageInfo", "getStorageInfo", new JSONObject());
        // The reply text is the assertion message, so a failure shows the plugin's error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
    }
}
