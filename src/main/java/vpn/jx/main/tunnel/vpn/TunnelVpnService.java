package vpn.jx.main.tunnel.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;

import tunnel.TunnelManager;
import tunnel.TunnelSession;
import tunnel.TunnelVpnSettings;

/**
 * Sets up the VPN interface from the TunnelVpnSettings in "vpnSettings" and makes the session that
 * TunnelManager hands out. Forwarding the packets is the device's work and is not done here.
 */
public class TunnelVpnService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TunnelVpnSettings settings = (TunnelVpnSettings) intent.getSerializableExtra("vpnSettings");
        ParcelFileDescriptor tunInterface = null;
        try {
            Builder builder = new Builder().setSession("TunnelVpn")
                    .addAddress(InetAddress.getByName("10.0.0.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0);
            if (!settings.blockIpv6) {
                builder.addAddress(InetAddress.getByName("fd00::2"), 128).addRoute(InetAddress.getByName("::"), 0);
            }
            for (String dns : settings.dnsServers) {
                builder.addDnsServer(InetAddress.getByName(dns));
            }
            if (settings.perAppVpn) {
                // addAllowedApplication throws for a package that is not installed. The catch
                // below takes it, and the start counts as failed.
                for (String app : settings.allowedApps) {
                    builder.addAllowedApplication(app);
                }
            }
            // establish returns null when the app has not been prepared as the device's VPN.
            tunInterface = builder.establish();
        } catch (Exception e) {
            Log.e("TunnelVpnService", e.toString());
        }
        // Any exception above also leaves tunInterface null.
        boolean success = tunInterface != null;
        TunnelManager.getInstance().setSession(success ? new TunnelSession(this, tunInterface, settings.socksServer) : null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("tunnelVpnStartBroadcast").putExtra("tunnelVpnStartSuccessExtra", success));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tunnelVpnDisconnectBroadcast"));
        super.onDestroy();
    }
}
