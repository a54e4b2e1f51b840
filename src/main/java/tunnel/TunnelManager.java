package tunnel;

/**
 * Knows whether the tunnel VPN service is starting and which session it runs.
 */
public class TunnelManager {
    private static final TunnelManager instance = new TunnelManager();
    private volatile boolean starting;
    private volatile TunnelSession session;

    public static TunnelManager getInstance() {
        return instance;
    }

    public boolean isStarting() {
        return starting;
    }

    public void setStarting() {
        starting = true;
    }

    public TunnelSession getSession() {
        return session;
    }

    // Called by the service once it has set up (session) or could not (null).
    public void setSession(TunnelSession session) {
        this.session = session;
        starting = false;
    }
}
