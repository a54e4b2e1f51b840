package engine;

import java.util.function.Consumer;

/**
 * Stand-in for the OpenVPN engine, a host program that is not rebuilt here. It takes the profile
 * that JxVPNService builds and reports into the service's log; it opens no tunnel.
 */
public class OpenVpnEngine {
    private final Consumer<String> log;

    public OpenVpnEngine(Consumer<String> log) {
        this.log = log;
    }

    public void start(String profile) {
        log.accept("Engine stand-in: profile taken\n" + profile);
    }

    public void stop() {
        log.accept("Engine stand-in: stopped\n");
    }
}
