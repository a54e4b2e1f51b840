/*
 * ping blocks its calling thread. Each round checks reachability with a 3-second timeout, logs the
 * result through JxStatus, then sleeps 10 seconds. interrupt sets stopped and interrupts the
 * thread that ping runs on, so a sleep ends at once.
 */
package vpn.socks;

import dev.frs.vpn.fragment.JxStatus;

import java.net.InetAddress;

/**
 * Pings a host every few seconds until interrupted, and logs each result.
 */
public class IcmpPinger {
    private final String host;
    private volatile boolean stopped = false;
    private volatile Thread pingThread;

    public IcmpPinger(String host) {
        this.host = host;
    }

    public void ping() {
        // Recorded so that interrupt can wake this thread. An interrupt before ping starts only
        // sets stopped, and the loop then never runs.
        pingThread = Thread.currentThread();
        while (!stopped) {
            try {
                boolean reachable = InetAddress.getByName(host).isReachable(3000);
                JxStatus.log("Ping " + host + ": " + (reachable ? "reachable" : "no reply"));
            } catch (Exception e) {
                JxStatus.log("Ping " + host + ": " + e);
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void interrupt() {
        stopped = true;
        if (pingThread != null) {
            pingThread.interrupt();
        }
    }
}
