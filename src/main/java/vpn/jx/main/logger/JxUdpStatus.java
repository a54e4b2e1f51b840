/*
 * Writes tunnel status lines into JxStatus. init must run first, as MainActivity does, because
 * logInfoResource reads its strings through the saved application context.
 */
package vpn.jx.main.logger;

import android.content.Context;

import dev.frs.vpn.fragment.JxStatus;

/**
 * The SOCKS tunnel's status lines, written into the app's one log.
 */
public final class JxUdpStatus {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void logInfo(String message) {
        JxStatus.log(message);
    }

    public static void logInfoResource(int resId) {
        JxStatus.log(appContext.getString(resId));
    }

    /**
     * Only message reaches the log, in bold.
     */
    public static void updateState(String state, String message) {
        JxStatus.log("<b>" + message + "</b>");
    }
}
