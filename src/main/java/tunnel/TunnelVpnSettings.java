/*
 * A fixed set of options passed to TunnelVpnService in an Intent extra. It is Serializable so that
 * getSerializableExtra can read it back. The fields are public and final, and the arrays are kept
 * as given, not copied.
 */
package tunnel;

import java.io.Serializable;

/**
 * What TunnelVpnService sets its interface up from.
 */
public class TunnelVpnSettings implements Serializable {
    public final String socksServer;
    public final boolean useDefaultDns;
    /**
     * Each entry is parsed with InetAddress.getByName; one that fails to parse makes the interface
     * setup fail.
     */
    public final String[] dnsServers;
    public final boolean transparentDns;
    public final String udpgwServer;
    public final String[] udpForwardHosts;
    /**
     * When true, no IPv6 address or route is added, so IPv6 traffic stays out of the tunnel.
     */
    public final boolean blockIpv6;
    public final boolean bypassLan;
    /**
     * Read only when perAppVpn is true.
     */
    public final String[] allowedApps;
    public final boolean perAppVpn;

    public TunnelVpnSettings(String socksServer, boolean useDefaultDns, String[] dnsServers, boolean transparentDns,
                             String udpgwServer, String[] udpForwardHosts, boolean blockIpv6, boolean bypassLan,
                             String[] allowedApps, boolean perAppVpn) {
        this.socksServer = socksServer;
        this.useDefaultDns = useDefaultDns;
        this.dnsServers = dnsServers;
        this.transparentDns = transparentDns;
        this.udpgwServer = udpgwServer;
        this.udpForwardHosts = udpForwardHosts;
        this.blockIpv6 = blockIpv6;
        this.bypassLan = bypassLan;
        this.allowedApps = allowedApps;
        this.perAppVpn = perAppVpn;
    }
}
