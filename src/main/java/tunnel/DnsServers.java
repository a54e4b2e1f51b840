/*
 * Lists the DNS server addresses of the device's active network as strings.
 */
package tunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class DnsServers {

    // The active network's DNS servers.
    public static List<String> getServers(Context context) {
        List<String> servers = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or no link properties for it, the list comes back empty.
        LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
        if (properties != null) {
            for (InetAddress address : properties.getDnsServers()) {
                // getHostAddress gives the numeric address as text, with no host name.
                servers.add(address.getHostAddress());
            }
        }
        return servers;
    }
}
