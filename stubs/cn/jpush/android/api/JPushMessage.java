// Stand-in for the JPush SDK, which no reachable registry serves: only the members this app calls.
package cn.jpush.android.api;

/**
 * The push service's answer to an alias operation.
 */
public class JPushMessage {
    private final int errorCode;
    private final String alias;

    public JPushMessage(int errorCode, String alias) {
        this.errorCode = errorCode;
        this.alias = alias;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlias() {
        return alias;
    }
}
