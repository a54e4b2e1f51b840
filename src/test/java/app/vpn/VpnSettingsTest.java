/*
 * Checks the OpenVPN profile text that VpnSettings.buildDefaultConfig gives for each connection
 * method. Before each test, preferences are cleared and the same server, port and proxy values are
 * entered. Tests turn on method flags and match the start, middle or end of the profile. One test
 * expects a proxy with no port to throw, and one checks that the notice and status are stored and
 * read back.
 */
package app.vpn;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VpnSettingsTest {
    private final VpnSettings settings = VpnSettings.shared;

    @Before
    public void enterCommonSettings() {
        // VpnSettings.shared is one instance, so preferences are cleared with commit before init.
        // Without this, flags set in one test would carry into the next.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        settings.init(RuntimeEnvironment.getApplication());
        settings.setSquidProxy("proxy.test:8080");
        settings.setRemoteServer("192.0.2.10");
        // The UDP profile uses this address as its remote.
        settings.setMainServer("127.0.0.1");
        settings.setHostServer("host.test");
        settings.setDirectHost("direct.test");
        settings.setOvpnTcp("443");
        settings.setOvpnUdp("1194");
        settings.setOvpnSsl("8443");
        settings.setOvpnAdd("tun-mtu 1500");
        // The certificate text goes at the end of each profile, as the UDP test checks.
        settings.putString2("CertData", "<ca>CERT</ca>");
    }

    private String profile() {
        return settings.buildDefaultConfig();
    }

    @Test
    public void udpProfileTargetsTheResolvedMainServer() {
        settings.setUseUdpMethod(true);
        String profile = profile();
        // With UDP, the remote is the main server on UDP port 1194, and the profile ends with the
        // certificate data.
        assertTrue(profile.startsWith("remote 127.0.0.1 1194 \nproto udp\n"));
        // The common OvpnTemplate options begin right after the verb 3 line.
        assertTrue(profile.contains("verb 3\nnobind\n"));
        assertTrue(profile.endsWith("<ca>CERT</ca>"));
    }

    @Test
    public void directAndDefaultProfilesGoThroughTheSquidProxyWithHeaders() {
        settings.setUseDirectMethod(true);
        String direct = profile();
        // The direct method connects to the remote server on TCP port 443. It goes through a proxy
        // at that same address on the squid proxy's port 8080, with the direct host as its Host
        // header.
        assertTrue(direct.startsWith("remote 192.0.2.10 443 \nproto tcp\n"));
        assertTrue(direct.contains("tun-mtu 1500\nhttp-proxy 192.0.2.10 8080\n"));
        assertTrue(direct.contains("http-proxy-option CUSTOM-HEADER Host direct.test\n"));

        settings.setUseDirectMethod(false);
        String fallback = profile();
        // With direct off, the profile keeps the TCP remote and the same proxy line.
        assertTrue(fallback.startsWith("remote 192.0.2.10 443 \n"));
        assertTrue(fallback.contains("http-proxy 192.0.2.10 8080\n"));
    }

    @Test
    public void sslAndHttpTcpProfilesUseTheLocalProxyOfTheirMode() {
        settings.setUseSslTls(true);
        settings.setUni(true);
        String uni = profile();
        assertTrue(uni.startsWith("remote host.test 8443 \nhttp-proxy 127.0.0.1 1696\nroute 127.0.0.1 255.255.255.255 net_gateway\n"));

        settings.setUseSslTls(false);
        settings.setUseHttpTcp(true);
        // HTTP TCP with Uni also uses local port 1696.
        assertTrue(profile().startsWith("remote 192.0.2.10 443 \nhttp-proxy 127.0.0.1 1696\n"));

        settings.setUni(false);
        // Turning Uni off gives port 1695; then turning XOvpn3 off gives 1697.
        assertTrue(profile().startsWith("remote 192.0.2.10 443 \nhttp-proxy 127.0.0.1 1695\n"));
        settings.setXOvpn3(false);
        assertTrue(profile().startsWith("remote 192.0.2.10 443 \nhttp-proxy 127.0.0.1 1697\n"));

        // A payload containing [split] adds connect-retry 2 300 and puts verb 4 after the proxy
        // line. Turning XOvpn3 back on returns to port 1695.
        settings.setPayload("GET / HTTP/1.1[split]");
        String split = profile();
        assertTrue(split.contains("connect-retry 2 300\n"));
        assertTrue(split.contains("http-proxy 127.0.0.1 1697\nverb 4\n"));
        settings.setXOvpn3(true);
        assertTrue(profile().contains("http-proxy 127.0.0.1 1695\nverb 4\n"));
    }

    @Test
    public void squidProxyWithoutAPortFailsAsTheCodeReadsIt() {
        // Building a profile with an empty squid proxy must throw ArrayIndexOutOfBoundsException.
        settings.setSquidProxy("");
        settings.setUseUdpMethod(true);
        try {
            profile();
        } catch (ArrayIndexOutOfBoundsException expected) {
            return;
        }
        // Reached only when a profile was built without the exception.
        throw new AssertionError("a profile was built without a proxy port");
    }

    @Test
    public void noticeAndStatusAreStoredLikeTheOtherSettings() {
        settings.setLastNotice("seen");
        settings.setConnectionStatus("Disconnected");
        assertEquals("seen", settings.getLastNotice());
        // setConnectionStatus stores its value under the key CONNECTION_STATUS, which getString
        // reads back.
        assertEquals("Disconnected", settings.getString("CONNECTION_STATUS", ""));
    }
}
