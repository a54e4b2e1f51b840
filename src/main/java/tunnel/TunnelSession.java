/*
 * Holds one live tunnel: its VPN interface, the TunnelVpnService that owns it, and a SOCKS server
 * address that may change while the tunnel runs. stop clears the session in TunnelManager first,
 * then closes the interface and stops the service.
 */
package tunnel;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import vpn.jx.main.tunnel.vpn.TunnelVpnService;

/**
 * One running tunnel: its VPN interface and the SOCKS server that its traffic goes to.
 */
public class TunnelSession {
    private final TunnelVpnService service;
    private final ParcelFileDescriptor tunInterface;
    /**
     * Volatile, so a change made on one thread is seen by readers on another.
     */
    private volatile String socksServer;

    public TunnelSession(TunnelVpnService service, ParcelFileDescriptor tunInterface, String socksServer) {
        this.service = service;
        this.tunInterface = tunInterface;
        this.socksServer = socksServer;
    }

    public String getSocksServer() {
        return socksServer;
    }

    public void setSocksServer(String socksServer) {
        this.socksServer = socksServer;
    }

    public void stop() {
        // Cleared first, so getSession stops handing out this session while it shuts down. A close
        // error is ignored, so the service still stops.
        TunnelManager.getInstance().setSession(null);
        try {
            tunInterface.close();
        } catch (IOException ignored) {
        }
        service.stopSelf();
    }
}
