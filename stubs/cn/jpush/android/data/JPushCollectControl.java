// Stand-in for the JPush SDK, which no reachable registry serves: only the members this app calls.
package cn.jpush.android.data;

/**
 * Which device identifiers the SDK may collect; everything is collected unless switched off.
 */
public class JPushCollectControl {
    boolean imei = true;
    boolean imsi = true;
    boolean mac = true;
    boolean ssid = true;
    boolean bssid = true;
    boolean cell = true;
    boolean wifi = true;

    public static class Builder {
        private final JPushCollectControl control = new JPushCollectControl();

        public Builder imei(boolean enable) {
            control.imei = enable;
            return this;
        }

        public Builder imsi(boolean enable) {
            control.imsi = enable;
            return this;
        }

        public Builder mac(boolean enable) {
            control.mac = enable;
            return this;
        }

        public Builder ssid(boolean enable) {
            control.ssid = enable;
            return this;
        }

        public Builder bssid(boolean enable) {
            control.bssid = enable;
            return this;
        }

        public Builder cell(boolean enable) {
            control.cell = enable;
            return this;
        }

        public Builder wifi(boolean enable) {
            control.wifi = enable;
            return this;
        }

        public JPushCollectControl build() {
            return control;
        }
    }
}
