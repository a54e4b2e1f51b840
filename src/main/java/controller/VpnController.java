package controller;

import android.content.Context;
import android.content.Intent;

import dev.frs.vpn.core.JxVPNService;

/**
 * Starts and stops JxVPNService, which runs the tunnel that the settings choose.
 */
public final class VpnController {

    public static void start(Context context) {
        context.startService(new Intent(context, JxVPNService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, JxVPNService.class));
    }
}
