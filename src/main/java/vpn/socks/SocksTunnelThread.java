/*
 * Runs a worker thread that starts a native tunnel client as a child process, reads its output,
 * and uses that output to drive reconnects, an account check and the start of the device VPN
 * service. run waits for a network, then calls startCore. startCore resolves the server, writes a
 * CA file and a JSON config, launches the binary and blocks until the process exits. Output lines
 * from the process can trigger scheduleReconnect, an ICMP ping thread, checkAccount over the local
 * SOCKS port, or shutdown. A good account reply leads to startVpnService, which points the VPN
 * service at that same SOCKS port. interrupt and scheduleReconnect tear down through stopTunnel
 * and stopProcesses, and the stopped, reconnecting and retrying flags are shared by all these
 * threads.
 */
package vpn.socks;

import codec.TextCodec;

import app.vpn.VpnSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dev.frs.vpn.R;
import dev.frs.vpn.core.TunnelThread;
import dev.frs.vpn.fragment.JxStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

import controller.VpnController;

import tunnel.DnsServers;
import tunnel.TunnelManager;
import tunnel.TunnelSession;
import tunnel.TunnelVpnSettings;

import util.ProcessReader;
import org.apache.commons.lang3.StringUtils;

import vpn.jx.main.logger.JxUdpStatus;
import vpn.jx.main.tunnel.vpn.TunnelVpnService;

public class SocksTunnelThread extends Thread {

    /**
     * Static, so the value is shared by every instance. checkAccount uses it as the connect
     * timeout for both the probe socket and the HTTP connection.
     */
    public static int connectTimeoutMs = 10000;
    public static int readTimeoutMs = 15000;
    /**
     * Reassigned by each checkAccount call, so it always refers to the most recent request.
     */
    HttpURLConnection connection;
    /**
     * Set in startVpnService from serverAddress and passed as the only UDP forward host in the
     * tunnel settings.
     */
    String serverIp;
    /**
     * startVpnService combines useDefaultDns and useProxy. With both true, as here, DNS goes to
     * the two fixed resolvers and proxyAddress becomes the udpgw transparent DNS, which works out
     * to useTransparentProxy false.
     */
    boolean useDefaultDns = true;
    boolean useProxy = true;
    String proxyAddress = "127.0.0.1:7300";
    boolean blockIpv6 = false;
    boolean bypassLan = false;
    boolean perAppVpn = false;
    private ConnectionListener listener;
    private Context context;
    private File binaryFile;
    private File configFile;
    private File caFile;
    private String socksListen;
    private String httpListen;
    /**
     * Set true only by the worker thread that interrupt starts. It ends the loops in run and
     * scheduleReconnect, and scheduleReconnect sets it back to false just before it restarts the
     * core.
     */
    private boolean stopped = false;
    private Handler handler;
    private ProcessReader outputReader;
    private ProcessReader errorReader;
    /**
     * reconnecting and retrying make scheduleReconnect return at once while a reconnect is already
     * in progress, because several output lines can ask for one.
     */
    private boolean reconnecting = false;
    private String filesDir;
    public boolean retrying = false;
    private Process process;
    private IcmpPinger pinger;
    private String serverHost;
    private String serverAddress;
    private String server;
    private String obfs;
    private String credentials;
    private String upMbps;
    private String downMbps;
    private String retry;
    private String recvWindowConn;
    private String recvWindow;
    private String hopInterval;
    private String idleTimeout;
    private String certPath;
    /**
     * Holds the last account-check body or an exception message. It is copied into the payload
     * logs on every line of process output.
     */
    private String lastResponse = "";
    /**
     * Registered in startVpnService and unregistered in stopTunnel. The thread is interrupted when
     * the VPN service reports a failed start or a disconnect.
     */
    private BroadcastReceiver vpnBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("tunnelVpnStartBroadcast".equals(action)) {

                // The default of true means a start broadcast that lacks the extra counts as a
                // success.
                boolean success = intent.getBooleanExtra("tunnelVpnStartSuccessExtra", true);
                if (!success) {
                    SocksTunnelThread.this.interrupt();
                } else {
                    isNetworkConnected(context);
                }
            } else if ("tunnelVpnDisconnectBroadcast".equals(action)) {
                SocksTunnelThread.this.interrupt();
            }
        }
    };

    /**
     * Reads the files directory once, so every file path built later sits under the app's private
     * storage.
     */
    public SocksTunnelThread(Handler handler, Context context) {
        this.context = context;
        this.handler = handler;
        filesDir = this.context.getFilesDir().getPath();
    }

    /**
     * Takes the text before the first space as "year-month-day" and subtracts one from the month
     * because Calendar months start at zero. Only the date fields are set, so each Calendar keeps
     * the time of day at which it was created. Integer division by the milliseconds in a day
     * truncates the result toward zero.
     */
    private long daysUntil(String datetime) {
        String split[] = datetime.split(" ", 0);
        String date = split[0];
        String[] dates = date.split("-", 0);
        Calendar future = Calendar.getInstance();
        future.set(Integer.valueOf(dates[0]),
                Integer.valueOf(dates[1]) - 1,
                Integer.valueOf(dates[2]));

        Calendar now = Calendar.getInstance();
        return (future.getTimeInMillis() - now.getTimeInMillis()) / (24 * 60 * 60 * 1000);
    }

    /**
     * Returns "" for null or empty input. Only the first character is changed, so "samsung"
     * becomes "Samsung" and "iPhone" becomes "IPhone".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Appends "\n" after every line, so a non-empty result always ends in a newline. If an
     * IOException occurs mid-read, the text read so far is returned. The stream is closed in every
     * case.
     */
    private String readStream(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * A dotted-quad literal is turned into an address locally without any DNS lookup. Any other
     * text goes to InetAddress.getByName.
     */
    public static InetAddress resolveHost(String host) throws UnknownHostException {
        InetAddress addr = parseIpv4Address(host);
        if (addr != null) {
            return addr;
        }
        return InetAddress.getByName(host);
    }

    /**
     * Returns null for an empty array or one with no IPv4 entry. startCore relies on that null to
     * detect a server it cannot use.
     */
    public static Inet4Address firstIpv4(InetAddress[] addrs) {
        for (InetAddress addr : addrs) {
            if (addr instanceof Inet4Address) {
                return (Inet4Address) addr;
            }
        }
        return null;
    }

    /**
     * A network that is still connecting counts as connected, so callers may go ahead before the
     * link is fully up.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * startVpnService uses this to decide whether to update an existing session or start the
     * service. The starting mark counts so that a second call during startup does not start the
     * service twice.
     */
    public static boolean isServiceRunning() {
        TunnelManager tunnelManager = TunnelManager.getInstance();
        return tunnelManager.isStarting() || tunnelManager.getSession() != null;
    }

    /**
     * Hashes the bytes from the platform default charset and returns lowercase hex, two digits per
     * byte. It returns null only if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask stops negative bytes from sign-extending: byte -1 becomes 255 and
                // so "ff" instead of "ffffffff". The loop then pads a single digit, for example
                // "a" to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    private static InetAddress parseIpv4Address(String host) throws UnknownHostException {
        if (host == null)
            return null;
        String[] parts = StringUtils.split(host, '.');
        if (parts == null || parts.length != 4) {
            return null;
        }
        byte[] ipBuf = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].length() == 0 || parts[i].length() > 3) {
                return null;
            }
            int ipPart = 0;
            for (int j = 0; j < parts[i].length(); j++) {
                int ch = parts[i].charAt(j);
                if (ch < '0' || ch > '9') {
                    return null;
                }
                int d = ch - '0';
                ipPart = ipPart * 10 + d;
            }
            if (ipPart > 255) {
                return null;
            }
            ipBuf[i] = (byte) ipPart;
        }
        return InetAddress.getByAddress(host, ipBuf);
    }

    /**
     * PrintWriter(File) creates or truncates the file, and println adds a trailing newline. Any
     * exception gives false, which startCore treats as a reason to stop.
     */
    private boolean writeFile(File file, String data) {
        try {
            final PrintWriter out = new PrintWriter(file);
            out.println(data);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Synchronized with the receiver's onReceive, which locks on a different object. Both paths
     * unregister the receiver, so no start or disconnect broadcasts arrive once the tunnel has
     * been stopped.
     */
    protected synchronized void stopTunnel() {
        if (!isServiceRunning()) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(vpnBroadcastReceiver);
            return;
        }


        TunnelSession session = TunnelManager.getInstance().getSession();
        if (session != null) {
            session.stop();
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(vpnBroadcastReceiver);
    }

    /**
     * Flow: a probe connection checks that the local SOCKS listener is up, then the request goes
     * through that proxy, then the JSON reply sets the account state. hash and clientData are used
     * only for POST, and the GET call from startCore passes null for both. The StrictMode change
     * permits network access on whichever thread calls this.
     */
    public String checkAccount(String url, final String hash, final String clientData, String type) {
        URL u = null;
        InputStream in = null;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String response = null;
        JSONObject jObject;
        try {
            u = new URL(url);
            // Port 1698 matches socksListen in startCore, so the request travels through the child
            // process's SOCKS listener.
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1698));
            Socket socket = null;
            // The probe opens a plain TCP connection to the listener, writes one newline and
            // closes it. If nothing is listening yet, the IOException is caught below and null is
            // returned before any HTTP request is made.
            try {
                socket = new Socket();
                socket.connect(proxy.address(), connectTimeoutMs);
                OutputStream out = socket.getOutputStream();
                out.write('\n');
                out.flush();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            // The real request is routed through the same listener as a SOCKS proxy.
            connection = (HttpURLConnection) u.openConnection(proxy);
            connection.setReadTimeout(readTimeoutMs);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(type);
            if (type.contains("POST")) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // LinkedHashMap keeps insertion order, so the body is always "hash=…&code=…", with
                // both names and values URL-encoded as UTF-8.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("hash", hash);
                params.put("code", clientData);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));

                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                connection.setRequestProperty("Charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
                connection.setUseCaches(false);

                connection.connect();

                OutputStream out = connection.getOutputStream();
                out.write(postDataBytes);
                out.flush();
                out.close();
            }
            // A status other than 200 is thrown as an IOException. The catch below records it in
            // lastResponse, for example "IOException: HTTP error code: 403".
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                in = new BufferedInputStream(connection.getInputStream());
            } else {
                throw new IOException("HTTP error code: " + responseCode);
            }
            response = readStream(in);
            lastResponse = response;
            JxStatus.log(response);
            jObject = new JSONObject(response);
        } catch (MalformedURLException e) {
            lastResponse = "MalformedURLException: " + e.getMessage();
            return response;
        } catch (ProtocolException e) {
            lastResponse = "ProtocolException: " + e.getMessage();
            return response;
        } catch (IOException e) {
            lastResponse = "IOException: " + e.getMessage();
            return response;
        } catch (final Exception e) {
            lastResponse = "Exception: " + e.getMessage();
            return response;
        }

        // The reply must have the string fields device_match and expiry. A device_match containing
        // "false" means the account is in use elsewhere and stops everything. Otherwise, an expiry
        // without "none" means connected: it shows the days left and starts the VPN service.
        // Anything else means an invalid account. A missing field throws and changes nothing.
        try {
            String deviceMatch = jObject.getString("device_match");
            String expiry = jObject.getString("expiry");
            if (deviceMatch.contains("false")) {
                VpnSettings.shared.setSocksValidity("Account In Used");
                interrupt();
                VpnController.stop(context);
            } else if (!expiry.contains("none")) {
                VpnSettings.shared.setSniLogs("Connected");
                // expiry must start with a "year-month-day" date followed by an optional space and
                // time, or daysUntil throws and the catch below drops the whole update.
                VpnSettings.shared.setSocksValidity("Validity: " + daysUntil(expiry) + " Days");
                JxUdpStatus.logInfo("<font color='#00c853'><strong>UDP Connected Successfully</strong></font>");
                JxUdpStatus.updateState("CONECTADO", context.getString(R.string.state_connected));
                VpnSettings.shared.setSocksStat("Connected");
                VpnSettings.shared.setSniLogs("Socks Connected");
                // An IOException from startVpnService, from an unresolvable server or a service
                // that fails to start, is caught and dropped here.
                try {
                    startVpnService();
                } catch (IOException e) {
                }
            } else {
                VpnSettings.shared.setSocksValidity("Account Invalid");
                interrupt();
                VpnController.stop(context);
            }
        } catch (Exception e) {
            // an unexpected reply is ignored
        }

        return response;
    }

    /**
     * The teardown runs on a new thread, so a caller such as an output reader or the broadcast
     * receiver is not blocked by stopping processes. Setting stopped first ends the loops.
     * super.interrupt then wakes this thread from sleep or from waitFor in startCore.
     */
    @Override
    public void interrupt() {
        JxUdpStatus.updateState("PARANDO", context.getString(R.string.stopping_service_ssh));
        new Thread(new Runnable() {
            public void run() {
                stopped = true;
                JxUdpStatus.logInfo("Stopping UDP....");
                stopTunnel();
                stopProcesses();
                VpnController.stop(context);
                reconnecting = false;
                retrying = false;
            }
        }).start();
        VpnSettings.shared.setSniLogs("Socks5 Interrupted...");
        super.interrupt();
    }

    /**
     * If the model already starts with the manufacturer, ignoring case, the model alone is
     * returned. Otherwise the manufacturer is prefixed, for example "xiaomi" and "M2101" give
     * "Xiaomi M2101".
     */
    public String deviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * n counts loop passes, so the reconnecting message appears only after the first. When online,
     * startCore blocks until the process exits and run then returns without looping again. When
     * offline, scheduleReconnect does its own waiting, and the loop continues only after it gives
     * up.
     */
    @Override
    public void run() {
        int n = 0;
        if (!isNetworkConnected(context)) {
            scheduleReconnect();
        }

        while (!stopped) {
            try {
                if (isNetworkConnected(context)) {
                    if (n > 0) {
                        JxUdpStatus.logInfo("<strong>" + context.getString(R.string.state_reconnecting) + "</strong>");
                    }
                    try {
                        // The pause gives the network a moment to settle. An interrupt here ends
                        // the thread without starting the core.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    startCore();
                    return;
                } else {
                    JxUdpStatus.updateState("AGUARDANDO", context.getString(R.string.state_nonetwork));
                    JxUdpStatus.logInfoResource(R.string.state_nonetwork);
                    VpnSettings.shared.setSniLogs("Socks5 No Network Detected 1");
                    scheduleReconnect();
                }
            } catch (final Exception e) {
                VpnSettings.shared.setSocksStat("Disconnected");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    return;
                }
            }
            n++;
        }
    }

    /**
     * Returns at once if a reconnect is under way or the thread has been stopped. Otherwise it
     * tears everything down, waits one second, then loops. When the network is up it restarts the
     * core and returns; a failure waits 3 seconds, and no network waits 5. When called for a
     * process output line it runs on that reader's thread, and startCore then blocks that thread
     * until the new process exits.
     */
    public void scheduleReconnect() {
        if (reconnecting || stopped || retrying) {
            return;
        }
        stopTunnel();
        stopProcesses();

        VpnSettings.shared.setSocksStat("Retrying");
        JxUdpStatus.updateState("RECONECTANDO", "Reconnecting..");
        retrying = true;

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            retrying = false;
            return;
        }

        while (!stopped) {
            int sleep;

            if (isNetworkConnected(this.context)) {
                reconnecting = true;

                JxUdpStatus.updateState("RECONECTANDO", "Reconnecting..");

                VpnSettings.shared.setSocksStat("Reconnecting");
                VpnSettings.shared.setSniLogs("Socks Reconnecting");
                JxUdpStatus.logInfo("<strong>Reconnecting</strong>");

                try {
                    // The flags are cleared before startCore so that output from the new process
                    // can ask for another reconnect. stopped is also reset.
                    reconnecting = false;
                    retrying = false;
                    stopped = false;
                    startCore();
                    return;
                } catch (Exception e) {
                    VpnSettings.shared.setSocksStat("Disconnected");
                    JxUdpStatus.logInfo("<strong>Disconnected</strong>");
                    reconnecting = false;
                    // sleep is in seconds and is multiplied by 1000 below.
                    sleep = 3;
                }
            } else {
                JxUdpStatus.updateState("AGUARDANDO", "Waiting for network..");
                JxUdpStatus.logInfo("Waiting for network..");
                VpnSettings.shared.setSocksStat("Waiting For Network");
                VpnSettings.shared.setSniLogs("Socks Waiting for network");
                sleep = 5;
            }
            try {
                Thread.sleep(sleep * 1000);
            } catch (InterruptedException e) {
                retrying = false;
                return;
            }
        }
        retrying = false;
    }

    @SneakyThrows
    protected void startCore() {
        caFile = new File(filesDir, "jx.ca.crt");
        final String ca = "-----BEGIN CERTIFICATE-----MIIEszCCA5ugAwIBAgIJAIADOyhN+RJ9MA0GCSqGSIb3DQEBCwUAMIGXMQswCQYDVQQGEwJQSDENMAsGA1UECBMEQ0VCVTENMAsGA1UEBxMEQ0VCVTENMAsGA1UEChMEQ2VidTEWMBQGA1UECxMNU3Ryb25nVlBOVGVhbTEQMA4GA1UEAxMHQ2VidSBDQTEPMA0GA1UEKRMGc2VydmVyMSAwHgYJKoZIhvcNAQkBFhFkZXZAc3Ryb25nLXZwbi50azAeFw0xODAzMTAxMTUxNTJaFw0yODAzMDcxMTUxNTJaMIGXMQswCQYDVQQGEwJQSDENMAsGA1UECBMEQ0VCVTENMAsGA1UEBxMEQ0VCVTENMAsGA1UEChMEQ2VidTEWMBQGA1UECxMNU3Ryb25nVlBOVGVhbTEQMA4GA1UEAxMHQ2VidSBDQTEPMA0GA1UEKRMGc2VydmVyMSAwHgYJKoZIhvcNAQkBFhFkZXZAc3Ryb25nLXZwbi50azCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKtZLyRX4YLUzesvxqBjd/54ntTRh8v4nPuwatRZogcO9u75asHnUjuEu36ZJAN7mfeaxFRfua78YislDL2WnDnXvrspXmZdcyVtxpu2P/kA9WPqBq4PsVY9sr5hViM8dsED98h3Eux3V5qFZFnJMuKYFHLCyRa4SYt26G06ZH0fEVQTM1wZGOZPUZw7QxbziN23oJerDYDCmJdNb18QVGn19ZEzFaT7lvAt8YTrzJLB6IviAWVIhIulpPG1SqeN6VGMWyRHfZN34AmvxaP4ecj+gJp/7eKHztInRsuEY6dC5l7b67OKMHMu1JLmxItKaavBBwf0nkl+moTlDkvOuAMCAwEAAaOB/zCB/DAdBgNVHQ4EFgQUDKmuS4YYv4ctZYUtjsRJ4ih18AAwgcwGA1UdIwSBxDCBwYAUDKmuS4YYv4ctZYUtjsRJ4ih18AChgZ2kgZowgZcxCzAJBgNVBAYTAlBIMQ0wCwYDVQQIEwRDRUJVMQ0wCwYDVQQHEwRDRUJVMQ0wCwYDVQQKEwRDZWJ1MRYwFAYDVQQLEw1TdHJvbmdWUE5UZWFtMRAwDgYDVQQDEwdDZWJ1IENBMQ8wDQYDVQQpEwZzZXJ2ZXIxIDAeBgkqhkiG9w0BCQEWEWRldkBzdHJvbmctdnBuLnRrggkAgAM7KE35En0wDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAeOVmZmtBIExLMTqPu5vuMsMq+upc2IRCfZWfKjK/ivA+AEq/PlyHmhyXIIi3PjGL8c78yHPyZO1jbbBxOvWHdaYZcQI30OtcQGnVhZKVpQZWmd8FD/cogWbZiXppiEAsdhKlK/rnx/cg/hcLPKdVf27pnRMWnTgL5gMSGdkLHhz9a4JWNVz+DV3UUw2Yd+3XksUz4IsjvSbGVb43A4OPQ0SyyVjJA4Y3A+fwqYNC9ePy9vLpo8cQgCempOlewJdDWcs52Wy4PJA0sWnPvjILngzAF0v7GHaEx1le5kVG23Tj//kd+2r9fep/3jaHcX33Pw7IQqA4whnohvTfcLZnUA==-----END CERTIFICATE-----";

        serverHost = VpnSettings.shared.getMainServer();

        // If the name cannot be resolved, the array stays empty, firstIpv4 returns null and the
        // NullPointerException branch below stops the thread.
        InetAddress[] addrs = new InetAddress[0];
        try {
            addrs = InetAddress.getAllByName(serverHost);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }


        try {
            serverAddress = firstIpv4(addrs).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof NullPointerException) {
                JxUdpStatus.logInfo("<font color='red'><strong>Invalid UDP Server</strong></font>");
                this.interrupt();
                return;
            }
        }

        // The server entry is the IPv4 address followed by the port range 20000-50000.
        server = serverAddress + ":20000-50000";

        obfs = "kobe";

        // The credentials take the form "user:pass". JSONObject.quote turns them into a JSON
        // string literal for auth_str, so quotes or backslashes in them keep the JSON valid.
        credentials = VpnSettings.shared.getSocksUser() + ":" + VpnSettings.shared.getSocksPass();
        if (credentials.isEmpty()) {
            credentials = "kobe";
        }


        upMbps = VpnSettings.shared.getUploadX();

        downMbps = VpnSettings.shared.getDownl();

        retry = "3";

        // These values go into the JSON without quotes, so the stored settings must be plain
        // numbers.
        recvWindowConn = VpnSettings.shared.getRw();

        recvWindow = "107374182400";

        hopInterval = "120";

        idleTimeout = "60";

        // listen
        httpListen = "127.0.0.1" + ":" + "1699";
        // 1698 is the port that checkAccount and startVpnService connect to. The HTTP listener
        // uses 1699.
        socksListen = "127.0.0.1" + ":" + "1698";

        certPath = filesDir + "/jx.ca.cert";

        // There are thirteen values in placeholder order, and the ca field receives "". Only
        // auth_str is quoted by the code. Every other text value relies on the literal quotes in
        // the template.
        String config = String.format("{\n" +
                        "  \"server\": \"%s\",\n" +
                        "  \"obfs\": \"%s\",\n" +
                        "  \"auth_str\": %s,\n" +
                        "  \"up_mbps\": %s,\n" +
                        "  \"down_mbps\": %s,\n" +
                        "  \"retry\": %s,\n" +
                        "  \"retry_interval\": 1,\n" +
                        "  \"http\": {\n" +
                        "    \"listen\": \"%s\",\n" +
                        " \"timeout\":300 \n" +
                        "  },\n" +
                        "  \"socks5\": {\n" +
                        " \"listen\": \"%s\",\n" +
                        " \"timeout\":300, \n" +
                        " \"disable_udp\": true \n" +
                        "},\n" +
                        "  \"insecure\": true,\n" +
                        "  \"ca\": \"%s\",\n" +
                        "  \"recv_window_conn\": %s,\n" +
                        "  \"recv_window\": %s,\n" +
                        "  \"hop_interval\": %s,\n" +
                        "  \"idle_timeout\": %s,\n" +
                        "  \"handshake_timeout\": 10,\n" +
                        "  \"disable_mtu_discovery\": false,\n" +
                        " \"resolver\": \"udp://1.1.1.1:53\",\n" +
                        "   \"resolve_preference\": \"64\",\n" +
                        "  \"quit_on_disconnect\": false,\n" +
                        " \"lazy_start\": false,\n" +
                        " \"fast_open\": false \n" +
                        "}",
                server, obfs, JSONObject.quote(credentials), upMbps, downMbps, retry, httpListen, socksListen, "", recvWindowConn, recvWindow, hopInterval, idleTimeout);
        // The config for the logs, with the credentials masked
        String loggedConfig = config.replace("\"auth_str\": " + JSONObject.quote(credentials), "\"auth_str\": \"****\"");
        // Only the exact quoted credential text is replaced, so the log shows "****" in its place.
        JxStatus.log(loggedConfig);

        // The config file is deleted on the first line of process output and in stopProcesses, so
        // it stays on disk only until the client starts writing.
        configFile = new File(filesDir, "jx2.json");

        // The check short-circuits: if the CA write fails, the config is never written. Either
        // failure interrupts the thread.
        if (!writeFile(caFile, ca) || !writeFile(configFile, config)) {
            interrupt();
            return;
        }


        // The client runs from the app's native library directory with the arguments "client
        // --config <path>".
        binaryFile = new File(context.getApplicationInfo().nativeLibraryDir, "libognapodsiya.so");

        String[] cmd = {
                binaryFile.getAbsolutePath(),
                "client",
                "--config",
                configFile.getAbsolutePath()
        };


        // Called for each line from either reader. The substring checks are independent, so one
        // line can trigger several actions.
        ProcessReader.ProcessListener listener = new ProcessReader.ProcessListener() {

            @Override
            public void onOutput(final String output) {
                JxStatus.log(output);

                // The payload log is rebuilt on every line from the stored polipo text, the last
                // account reply, this line and the masked config.
                VpnSettings.shared.setPayloadLogs(VpnSettings.shared.getEPolipo() + "\n" +
                        lastResponse + "\n" +
                        output + "\n" +
                        "SOCKS: " + loggedConfig + "\n" +
                        "\n");
                if (configFile != null && configFile.exists()) {
                    configFile.delete();
                }

                // "Retrying" from the client starts a full teardown and restart, which the flags
                // in scheduleReconnect keep from running twice at once.
                if (output.contains("Retrying")) {
                    scheduleReconnect();
                }

                // "HTTP server up" starts an ICMP pinger on its own thread. It is kept in pinger
                // so that stopProcesses can interrupt it.
                if (output.contains("HTTP server up")) {
                    new Thread(new Runnable() {
                        public void run() {
                            pinger = new IcmpPinger("fsn.icmp.hetzner.com");
                            pinger.ping();
                        }
                    }).start();
                }

                // "VPN UDP" starts the account check on a new thread so the network call does not
                // block this reader. The GET query carries username, password, device id and
                // device model. Only the username and password are Uri-encoded.
                if (output.contains("VPN UDP")) {

                    new Thread(new Runnable() {
                        public void run() {

                            checkAccount(TextCodec.decode(TunnelThread.checkUrl) + "?username=" + Uri.encode(VpnSettings.shared.getSocksUser()) +
                                    "&password=" + Uri.encode(VpnSettings.shared.getSocksPass()) +
                                    "&device_id=" + deviceId() +
                                    "&device_model=" + deviceModel(), null, null, "GET");
                        }
                    }).start();

                }

                // "auth error" marks the account invalid and shuts everything down.
                if (output.contains("auth error")) {
                    JxStatus.log("<font color='red'><strong>Authentication failed, invalid password/expired/may logged-in on another device</strong></font>");

                    VpnSettings.shared.setSocksValidity("Account Invalid");
                    interrupt();
                    VpnController.stop(context);
                }
            }
        };

        // redirectErrorStream(true) merges stderr into stdout, so lines from both arrive through
        // getInputStream.
        process = new ProcessBuilder()
                .command(cmd)
                .redirectErrorStream(true)
                .start();
        outputReader = new ProcessReader(process.getInputStream(), listener);
        errorReader = new ProcessReader(process.getErrorStream(), listener);

        outputReader.start();
        errorReader.start();

        // Blocks until the client exits or this thread is interrupted. process.destroy in
        // stopProcesses ends the wait.
        process.waitFor();
    }

    /**
     * The receiver is registered first so that a start or disconnect broadcast sent during startup
     * is seen. If a session already exists, only its SOCKS server is changed. Otherwise the
     * service is started with fresh settings and marked as starting.
     */
    protected void startVpnService() throws IOException {
        JxUdpStatus.logInfo("starting tunnel service");

        IntentFilter filter = new IntentFilter("tunnelVpnDisconnectBroadcast");
        filter.addAction("tunnelVpnStartBroadcast");
        LocalBroadcastManager.getInstance(context).registerReceiver(vpnBroadcastReceiver, filter);

        String proxySettings = String.format("127.0.0.1:%s", "1698");

        boolean defaultDns = useDefaultDns;
        String udpgwTransparentDNS = null;
        if (useProxy) {
            udpgwTransparentDNS = proxyAddress;
        }

        String[] udpForwardHosts = null;
        try {
            // serverAddress is already an IPv4 literal from startCore, so resolveHost parses it
            // without a lookup.
            serverIp = resolveHost(serverAddress).getHostAddress();
            udpForwardHosts = new String[]{serverIp};
        } catch (UnknownHostException e) {
            throw new IOException(context.getString(R.string.error_server_ip_invalid));
        }

        String[] dnsServers = null;
        if (defaultDns) {
            // With default DNS the two fixed resolvers are used. Otherwise only the first server
            // that DnsServers returns is used.
            dnsServers = new String[]{"1.1.1.1", "1.0.0.1"};
        } else {
            dnsServers = new String[]{DnsServers.getServers(context).get(0)};
        }

        if (isServiceRunning()) {
            VpnSettings.shared.setSniLogs("already running service");

            TunnelSession tunnelSession = TunnelManager.getInstance().getSession();
            if (tunnelSession != null) {
                tunnelSession.setSocksServer(proxySettings);
            }
        } else {
            Intent intent = new Intent(context, TunnelVpnService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The result is true when defaultDns is set and there is no udpgw DNS address, or when
            // defaultDns is unset and there is one. With the field defaults here it comes out
            // false.
            boolean useTransparentProxy = (defaultDns && udpgwTransparentDNS == null) || (!defaultDns && udpgwTransparentDNS != null);
            TunnelVpnSettings vpnSettings = new TunnelVpnSettings(proxySettings, defaultDns, dnsServers, useTransparentProxy, udpgwTransparentDNS,
                    udpForwardHosts, blockIpv6, bypassLan, this.getAllowedApps(), perAppVpn);
            intent.putExtra("vpnSettings", vpnSettings);

            // startService returns null when the service cannot be found, which is reported as an
            // IOException.
            if (context.startService(intent) == null) {
                JxUdpStatus.logInfo("failed to start tunnel vpn service");
                throw new IOException("Failed to initialize Vpnservice");
            }
            // This makes isServiceRunning true before a session exists, so the next call takes the
            // update branch instead.
            TunnelManager.getInstance().setStarting();
        }
    }

    /**
     * Each helper is nulled after it is stopped, so repeated calls from interrupt and
     * scheduleReconnect skip what is already gone. process.destroy ends the child process and
     * wakes waitFor in startCore.
     */
    public void stopProcesses() {
        VpnSettings.shared.setSniLogs("Socks Thread Stopped...");
        if (pinger != null) {
            pinger.interrupt();
            pinger = null;
        }
        if (outputReader != null) {
            outputReader.interrupt();
            outputReader = null;
        }
        if (errorReader != null) {
            errorReader.interrupt();
            errorReader = null;
        }
        if (process != null) {
            process.destroy();
            process = null;
        }
        if (configFile != null && configFile.exists()) {
            configFile.delete();
        }
        VpnSettings.shared.setSocksStat("Disconnected");
        JxUdpStatus.updateState("DESCONECTADO", context.getString(R.string.state_disconnected));
    }

    /**
     * Builds the source string from the serial, then six digits (each field's length mod 5, in the
     * range 0 to 4), then the hardware name. For example, a BOARD of length 7 adds "2". The MD5 is
     * returned as 32 uppercase hex characters.
     */
    public static String deviceId() {
        final String dev_id = Build.SERIAL
                + Build.BOARD.length() % 5
                + Build.BRAND.length() % 5
                + Build.DEVICE.length() % 5
                + Build.MANUFACTURER.length() % 5
                + Build.MODEL.length() % 5
                + Build.PRODUCT.length() % 5
                + Build.HARDWARE;
        return md5(dev_id).toUpperCase(Locale.getDefault());
    }

    /**
     * The empty array is passed as the allowed-apps list in TunnelVpnSettings.
     */
    public String[] getAllowedApps() {
        return new String[0];
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public interface ConnectionListener {
    }
}
