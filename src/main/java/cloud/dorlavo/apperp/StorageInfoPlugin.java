/*
 * Reports free and total bytes of the filesystem that holds the app's internal files directory.
 */
package cloud.dorlavo.apperp;

import android.os.StatFs;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "StorageInfo")
public class StorageInfoPlugin extends Plugin {
    @PluginMethod
    public void getStorageInfo(PluginCall call) {
        File dataDir = getContext().getFilesDir();
        StatFs stat = new StatFs(dataDir.getAbsolutePath());

        // getAvailableBytes counts only the space this app can use, which can be less than the raw
        // free space.
        long freeBytes = stat.getAvailableBytes();
        long totalBytes = stat.getTotalBytes();

        JSObject result = new JSObject();
        result.put("freeStorage", freeBytes);
        result.put("totalStorage", totalBytes);
        call.resolve(result);
    }
}
