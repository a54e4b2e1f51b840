/*
 * Runs an external tunnel client as a child process on a background thread. run() reads server and
 * account values from VpnSettings and resolves the host to an IPv4 address. It then writes a CA
 * certificate file and a JSON config into the app's files directory, starts a native binary with
 * that config and blocks until the binary exits. Both output streams of the process feed one line
 * listener through ProcessOutputReader, which mirrors each line to JxStatus and VpnSettings and
 * reacts to retry, running and auth-error messages. interrupt() and stopTunnel() share the
 * process, reader and config-file fields with run(), so stopping tears these down and wakes the
 * blocked run().
 */
package dev.frs.vpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.vpn.VpnSettings;
import dev.frs.vpn.fragment.JxStatus;
import settings.AppSettings;
import timing.TimingCheck;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Each instance drives one connection attempt; the mutable fields below are reassigned on every
 * pass through run() and cleared by stopTunnel().
 */
public class TunnelThread extends Thread {

    // Settings values
    public static String
            defaultUpMbps = "1",
            defaultDownMbps = "1",
            defaultRecvWindow = "107374182400",
            defaultRetries = "2",
            defaultHopCount = "4",
            defaultRecvWindowConn = "107374182400";
    /**
     * Parsed once at class initialization, so AppSettings.configValue must hold decimal integer
     * text; anything else throws NumberFormatException and class loading fails with
     * ExceptionInInitializerError.
     */
    public static int configValue = Integer.valueOf(AppSettings.configValue);
    /**
     * Both strings are assembled once at class initialization by joining literals with static
     * parts of TimingCheck, so they are fixed for the life of the process.
     */
    public static String
            productId = "26993773",
            emojiTextA = "\ud83d\ude31\ud83d\ude18\ud83d\ude0d\ud83d\ude01\ud83d\ude0d\ud83d\ude01\ud83d\ude0d\ud83d\ude1b\ud83d\ude0d\ud83d\ude06\ud83d\ude06\ud83d\ude0e\ud83d\ude05\ud83d\ude21\ud83d\ude05\ud83d\ude21"
                    + TimingCheck.emojiSetD
                    + "\ud83d\ude05\ud83d\ude21\ud83d\ude31\ud83d\ude02\ud83d\ude0d\ud83d\ude1b\ud83d\ude31\ud83d\ude0b\ud83d\ude05\ud83d\ude21\ud83d\ude31\ud83d\ude02\ud83d\ude0d\ud83d\ude1b\ud83d\ude0d\ud83d\ude1b\ud83d\ude06\ud83d\ude21\ud83d\ude31\ud83d\ude0e\ud83d\ude0d\ud83d\ude06\ud83d\ude31\ud83d\ude21\ud83d\ude31\ud83d\ude41\ud83d\ude06\ud83d\ude16"
                    + TimingCheck.emojiSetE,
            emojiTextB = "\ud83d\ude31\ud83d\ude18\ud83d\ude0d\ud83d\ude01\ud83d\ude0d\ud83d\ude01\ud83d\ude0d\ud83d\ude1b\ud83d\ude0d\ud83d\ude06\ud83d\ude06\ud83d\ude0e\ud83d\ude05\ud83d\ude21\ud83d\ude05\ud83d\ude21"
                    + TimingCheck.emojiSetD
                    + "\ud83d\ude05\ud83d\ude21\ud83d\ude31\ud83d\ude02\ud83d\ude0d\ud83d\ude1b\ud83d\ude31\ud83d\ude0b\ud83d\ude05\ud83d\ude21"
                    + TimingCheck.emojiSetC
                    + "\ud83d\ude05\ud83d\ude21\ud83d\ude31\ud83d\ude02\ud83d\ude0d\ud83d\ude04\ud83d\ude0d\ud83d\ude01\ud83d\ude31\ud83d\ude18";
    public static int connectTimeoutMs = 10 * 1000, readTimeoutMs = 15 * 1000;
    // The account check's address, a hidden string: it holds no plain text here. The host points
    // it at the account server.
    public static String checkUrl = "";

    // -----------------------------------------------------------------------------
    // Listener
    // -----------------------------------------------------------------------------

    public interface EventListener {
    }

    /**
     * Its single callback fires from the process-line listener in run(), after interrupt() has
     * already been requested, so the implementer sees a thread that is shutting down.
     */
    public interface ReconnectListener {
        void onReconnect();
    }

    public interface LogListener {
    }

    public interface StateListener {
    }

    // -----------------------------------------------------------------------------
    // private variables
    // -----------------------------------------------------------------------------

    private String
            filesDir,
            serverHost,
            serverIp,
            serverEndpoint,
            obfsMode,
            authString,
            upMbps,
            downMbps,
            retryCount,
            hopInterval,
            idleTimeout,
            recvWindowConn,
            recvWindow,
            httpListen,
            caCertPath;

    /**
     * Set only by the helper thread that interrupt() starts, and reset inside run() on each
     * connect pass; both loops in run() test it to decide whether to go on.
     */
    private boolean stopped = false;
    /**
     * Public so outside code can read or clear it; run() breaks out of its outer loop while it is
     * true and sets it true just before the connect loop.
     */
    public boolean reconnecting = false;
    private boolean connecting = false;
    private Context context;
    /**
     * The running client binary; non-null only between a successful start in run() and the next
     * stopTunnel().
     */
    private Process process;
    private Handler handler;
    private File configFile, caCertFile, binaryFile;
    /**
     * Both readers are handed the same listener, so lines from either stream are handled
     * identically.
     */
    private ProcessOutputReader stdoutReader, stderrReader;
    private EventListener eventListener;
    private ReconnectListener reconnectListener;
    private LogListener logListener;
    private StateListener stateListener;
    private String statusText = "";

    // -----------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------

    public TunnelThread(Handler handler, Context context) {
        this.context = context;
        this.handler = handler;
        // Captured once here; the certificate file, the config file and the CA path built in run()
        // all resolve under this directory.
        this.filesDir = context.getFilesDir().getPath();
    }

    // -----------------------------------------------------------------------------
    // Thread
    // -----------------------------------------------------------------------------

    public static Inet4Address selectIpv4(InetAddress[] addresses) {
        for (InetAddress addr : addresses) {
            if (addr instanceof Inet4Address) {
                return (Inet4Address) addr;
            }
        }
        // An empty array, as run() passes when resolution fails, also lands here; run() then hits
        // a NullPointerException on the result and shuts down.
        return null; // No IPv4 address found
    }

    // Define a method to check network availability
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() gives null when no default network exists, which the null check
        // below treats as unavailable; a network that is still connecting counts as available.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Reports success as a boolean instead of throwing, so run() can abort its pass when either
     * file cannot be written.
     */
    private boolean writeFile(File file, String data) {
        try {
            // PrintWriter(File) creates the file or truncates an existing one, so each pass
            // replaces the previous contents instead of appending.
            PrintWriter out = new PrintWriter(file);
            // println adds a trailing line separator after the data.
            out.println(data);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The teardown runs on a fresh thread so the caller returns at once; super.interrupt() then
     * wakes run() out of process.waitFor() or a sleep, where its InterruptedException handlers
     * return.
     */
    @Override
    public void interrupt() {

        // Stop the tunnel on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Set before teardown so any loop check in run() that happens after this point
                // sees the stop.
                stopped = true;
                stopTunnel();

                VpnSettings.shared.setSniLogs("HTTP Interrupted...");

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

            }
        }).start();

        super.interrupt();

    }

    // Stop the process and clear objects.
    public void stopTunnel() {

        // Safe to call repeatedly: every step checks for null or existence and nulls what it
        // releases, so a second call only logs again.
        JxStatus.addLog("Thread Stopped");

        if (stdoutReader != null) {
            // Readers are interrupted and dropped before the process is destroyed, and the fields
            // are nulled so a later call skips them.
            stdoutReader.interrupt();
            stdoutReader = null;
        }

        if (stderrReader != null) {
            stderrReader.interrupt();
            stderrReader = null;
        }

        if (process != null) {
            process.destroy();
            process = null;
        }

        // The config file holds the unmasked auth string, so removing it takes that text off disk
        // when the tunnel stops.
        if (configFile != null && configFile.exists())
            configFile.delete();

    }

    @Override
    public void run() {

        // Pause in milliseconds used both before each retry pass (from the second pass on) and
        // after a pass ends.
        int waitTime = 500;

        // Main control loop: keeps trying to bring up the UDP tunnel until the thread is stopped.
        for (int i = 0; !stopped; ++i) {

            try {

                // Network connectivity check before a connection attempt
                if (!isNetworkAvailable(context)) {
                    // continue skips both sleeps and the Disconnected status below, so this check
                    // repeats immediately while no network is up.
                    VpnSettings.shared.setSniLogs("HTTP No Network Detected 1");
                    continue;
                }

                if (i > 0) {
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                // Exit if we're already attempting to connect or reconnect
                if (connecting || stopped || reconnecting)
                    break;

                // Marks a pass in progress; it is cleared again inside the connect loop before the
                // process starts.
                reconnecting = true;
                VpnSettings.shared.setSniLogs("HTTP UDP Starting Reconnect");

                try {
                    // An interrupt during this one-second delay clears reconnecting so a later
                    // check does not see a stale pass, then leaves the outer loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    reconnecting = false;
                    break;
                }

                // Connect to the tunnel, trying again after a failed attempt
                while (true) {

                    if (stopped) {
                        reconnecting = false;
                        return;
                    }
                    // Cleared again a few lines below, together with reconnecting and stopped,
                    // before any connect work is done.
                    connecting = true;

                    VpnSettings.shared.setSniLogs("HTTP UDP Start Connecting");
                    try {
                        connecting = false;
                        reconnecting = false;
                        // Resetting stopped here means a stop requested before this point in the
                        // pass is forgotten for the rest of the pass.
                        stopped = false;

                        VpnSettings.shared.setSniLogs("HTTP UDP Starting");

                        // CA certificate file
                        caCertFile = new File(filesDir, "jx.ca.crt");

                        serverHost = VpnSettings.shared.getMainServer();

                        // Resolve the server host to an IP address
                        InetAddress[] addresses = new InetAddress[0];
                        try {

                            addresses = InetAddress.getAllByName(serverHost);

                        } catch (UnknownHostException e) {

                            e.printStackTrace();

                        }

                        // Select the desired IPv4 address
                        try {

                            // A null from selectIpv4 throws NullPointerException here; only that
                            // exception stops the thread, while any other exception is printed and
                            // the pass continues with serverIp unchanged.
                            serverIp = selectIpv4(addresses).getHostAddress();

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e instanceof NullPointerException) {

                                interrupt();
                                return;

                            }

                        }

                        // Server address with the port-hopping range
                        serverEndpoint = serverIp + ":20000-50000";

                        // Obfuscation password
                        obfsMode = "YOUR_OBFS_PASSWORD";

                        // Authentication string as user:password
                        authString = VpnSettings.shared.getSocksUser() + ":" + VpnSettings.shared.getSocksPass();

                        if (authString.isEmpty())
                            authString = "YOUR_OBFS_PASSWORD";

                        // Set bandwidth/congestion (mbps for upload)
                        upMbps = VpnSettings.shared.getUploadX();

                        // Set bandwidth/congestion (mbps for download)
                        downMbps = VpnSettings.shared.getDownl();

                        // Retry when failed to connect to the UDP server
                        retryCount =  "5";

                        // Receive window per connection
                        recvWindowConn = VpnSettings.shared.getRw();

                        recvWindow = "107374182400";

                        // Port hopping interval in seconds
                        hopInterval = "120";

                        // Maximum idle time in seconds before the connection is closed
                        idleTimeout = "60";

                        // Local HTTP proxy listen address
                        httpListen = "127.0.0.1:1696";

                        // CA certificate path
                        caCertPath = filesDir + "/jx.ca.cert";

                        // Create the JSON configuration string
                        String config = String.format("{\n" +
                                        "  \"server\": \"%s\",\n" +
                                        "  \"obfs\": \"%s\",\n" +
                                        "  \"auth_str\": %s,\n" +
                                        "  \"up_mbps\": %s,\n" +
                                        "  \"down_mbps\": %s,\n" +
                                        "  \"retry\": %s,\n" +
                                        "  \"retry_interval\": 1800,\n" +
                                        "  \"http\": {\n" +
                                        "    \"listen\": \"%s\",\n" + " \"timeout\":300 \n" +
                                        "  },\n" +
                                        "  \"insecure\": true,\n" +
                                        "  \"ca\": \"%s\",\n" +
                                        "  \"recv_window_conn\": %s,\n" +
                                        "  \"recv_window\": %s,\n" +
                                        "  \"hop_interval\": %s,\n" +
                                        "  \"idle_timeout\": %s,\n" +
                                        "  \"handshake_timeout\": 10,\n" +
                                        "  \"disable_mtu_discovery\": false,\n" +
                                        " \"resolver\": \"udp://1.1.1.1:53\",\n" +
                                        " \"resolve_preference\": \"64\",\n" +
                                        "  \"quit_on_disconnect\": false,\n" +
                                        " \"lazy_start\": false,\n" +
                                        " \"fast_open\": false \n" +
                                        "}",
                                serverEndpoint, obfsMode, JSONObject.quote(authString), upMbps, downMbps, retryCount, httpListen, "", recvWindowConn, recvWindow, hopInterval, idleTimeout);

                        // Configuration for the log, with the authentication string masked
                        String loggedConfig = config.replace("\"auth_str\": " + JSONObject.quote(authString), "\"auth_str\": \"****\"");

                        // Create Configuration JSON File
                        configFile = new File(filesDir, "jx.json");

                        // CA certificate data
                        String certData = "-----BEGIN CERTIFICATE-----MIIEszCCA5ugAwIBAgIJAIADOyhN+RJ9MA0GCSqGSIb3DQEBCwUAMIGXMQswCQYDVQQGEwJQSDENMAsGA1UECBMEQ0VCVTENMAsGA1UEBxMEQ0VCVTENMAsGA1UEChMEQ2VidTEWMBQGA1UECxMNU3Ryb25nVlBOVGVhbTEQMA4GA1UEAxMHQ2VidSBDQTEPMA0GA1UEKRMGc2VydmVyMSAwHgYJKoZIhvcNAQkBFhFkZXZAc3Ryb25nLXZwbi50azAeFw0xODAzMTAxMTUxNTJaFw0yODAzMDcxMTUxNTJaMIGXMQswCQYDVQQGEwJQSDENMAsGA1UECBMEQ0VCVTENMAsGA1UEBxMEQ0VCVTENMAsGA1UEChMEQ2VidTEWMBQGA1UECxMNU3Ryb25nVlBOVGVhbTEQMA4GA1UEAxMHQ2VidSBDQTEPMA0GA1UEKRMGc2VydmVyMSAwHgYJKoZIhvcNAQkBFhFkZXZAc3Ryb25nLXZwbi50azCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKtZLyRX4YLUzesvxqBjd/54ntTRh8v4nPuwatRZogcO9u75asHnUjuEu36ZJAN7mfeaxFRfua78YislDL2WnDnXvrspXmZdcyVtxpu2P/kA9WPqBq4PsVY9sr5hViM8dsED98h3Eux3V5qFZFnJMuKYFHLCyRa4SYt26G06ZH0fEVQTM1wZGOZPUZw7QxbziN23oJerDYDCmJdNb18QVGn19ZEzFaT7lvAt8YTrzJLB6IviAWVIhIulpPG1SqeN6VGMWyRHfZN34AmvxaP4ecj+gJp/7eKHztInRsuEY6dC5l7b67OKMHMu1JLmxItKaavBBwf0nkl+moTlDkvOuAMCAwEAAaOB/zCB/DAdBgNVHQ4EFgQUDKmuS4YYv4ctZYUtjsRJ4ih18AAwgcwGA1UdIwSBxDCBwYAUDKmuS4YYv4ctZYUtjsRJ4ih18AChgZ2kgZowgZcxCzAJBgNVBAYTAlBIMQ0wCwYDVQQIEwRDRUJVMQ0wCwYDVQQHEwRDRUJVMQ0wCwYDVQQKEwRDZWJ1MRYwFAYDVQQLEw1TdHJvbmdWUE5UZWFtMRAwDgYDVQQDEwdDZWJ1IENBMQ8wDQYDVQQpEwZzZXJ2ZXIxIDAeBgkqhkiG9w0BCQEWEWRldkBzdHJvbmctdnBuLnRrggkAgAM7KE35En0wDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAeOVmZmtBIExLMTqPu5vuMsMq+upc2IRCfZWfKjK/ivA+AEq/PlyHmhyXIIi3PjGL8c78yHPyZO1jbbBxOvWHdaYZcQI30OtcQGnVhZKVpQZWmd8FD/cogWbZiXppiEAsdhKlK/rnx/cg/hcLPKdVf27pnRMWnTgL5gMSGdkLHhz9a4JWNVz+DV3UUw2Yd+3XksUz4IsjvSbGVb43A4OPQ0SyyVjJA4Y3A+fwqYNC9ePy9vLpo8cQgCempOlewJdDWcs52Wy4PJA0sWnPvjILngzAF0v7GHaEx1le5kVG23Tj//kd+2r9fep/3jaHcX33Pw7IQqA4whnohvTfcLZnUA==-----END CERTIFICATE-----";

                        // Write the CA certificate file
                        if (!writeFile(caCertFile, certData))
                            return;

                        // Write Configuration JSON File
                        if (!writeFile(configFile, config))
                            return;

                        // Prepare the binary file
                        binaryFile = new File(context.getApplicationInfo().nativeLibraryDir, "libognapodsiya.so");

                        // Prepare main arguments
                        String[] args = new String[]{binaryFile.getAbsolutePath(), "client", "--config", configFile.getAbsolutePath()};

                        // Create a listener for process logs
                        ProcessOutputReader.LineListener listener = new ProcessOutputReader.LineListener() {

                            // Called for every output line. Each line is logged first; then a
                            // "Retrying" line returns early, so the running and auth-error checks
                            // only see other lines.
                            @Override
                            public void onLine(String line) {

                                // Add log item
                                JxStatus.addLog(line);

                                // The whole payload log is rewritten for each line: the
                                // getEPolipo() text, the new line and the masked config.
                                VpnSettings.shared.setPayloadLogs(VpnSettings.shared.getEPolipo() + "\n" + line + "\nHTTP: " + loggedConfig + "\n");

                                if (line.contains("Retrying")) {

                                    // Reconnect only once the second retry is reported
                                    if (!line.contains("retry:2")) {
                                        return;
                                    }

                                    // Notify the listener
                                    if (reconnectListener != null) {
                                        interrupt();
                                        reconnectListener.onReconnect();
                                    }

                                    return;
                                }

                                if (line.contains("running")) {

                                    VpnSettings.shared.setSniLogs("Connected");

                                }

                                if (line.contains("auth error")) {

                                    // The message is HTML-formatted, so the log view is expected
                                    // to render markup.
                                    JxStatus.addLog("<font color='red'><strong>Authentication failed, invalid password/expired/may logged-in on another device</strong></font>");

                                    // Stop and clear objects
                                    stopTunnel();
                                    VpnSettings.shared.setHttpValidity("AuthError");

                                    interrupt();

                                }

                            }

                        };

                        // Run the binary file and read its output
                        try {
                            // redirectErrorStream(true) merges stderr into the stdout stream, so
                            // output arrives through getInputStream().
                            process = new ProcessBuilder().command(args).redirectErrorStream(true).start();
                            stdoutReader = new ProcessOutputReader(process.getInputStream(), listener);
                            stderrReader = new ProcessOutputReader(process.getErrorStream(), listener);
                            stdoutReader.start();
                            stderrReader.start();
                            // Blocks until the binary exits or this thread is interrupted. Every
                            // path after this returns, so the surrounding while loop only repeats
                            // when an exception outside these two catches reaches the outer
                            // handler.
                            process.waitFor();
                            return;
                        } catch (IOException e) {

                            e.printStackTrace();
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                        return;

                    } catch (Exception e) {
                        VpnSettings.shared.setSniLogs("HTTP UDP Disconnected");
                        connecting = false;
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        reconnecting = false;
                        return;
                    }

                }

            } catch (Exception ignored) {
            }

            // Reached after a break-free pass of the outer try, including when its exception was
            // swallowed, before the next outer iteration.
            VpnSettings.shared.setConnectionStatus("Disconnected");

            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                break;
            }

        }

    }

    /**
     * The event, log and state listeners are only stored; the shown code never calls them.
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Must be set before the process reports its second retry, otherwise that report ends with no
     * reconnect and no teardown.
     */
    public void setReconnectListener(ReconnectListener reconnectListener) {
        this.reconnectListener = reconnectListener;
    }

    public void setLogListener(LogListener logListener) {
        this.logListener = logListener;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

}
