/*
 * Registers the four app plugins before super.onCreate, where the Capacitor bridge is created with
 * them.
 */
package cloud.dorlavo.apperp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AppUpdatePlugin.class);
    registerPlugin(StorageInfoPlugin.class);
    registerPlugin(JPushPlugin.class);
    registerPlugin(SystemLocationPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
