/*
 * Runs the VPN. startVpn sets the static running flag and creates an OpenVpnEngine that logs
 * through this service. It starts the engine with the profile from VpnSettings, then starts a
 * tunnel thread picked by the settings: SOCKS first, then UDP or Uni, otherwise none. stopVpn
 * undoes these steps in reverse order. Each log line goes into a buffer capped at MAX_ENTRIES and
 * is posted to the listeners on the main thread, as is each state change. Fragments that bind with
 * ACTION_BIND get a LocalBinder that reaches these methods.
 */
package dev.frs.vpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.vpn.VpnSettings;
import engine.OpenVpnEngine;
import vpn.socks.SocksTunnelThread;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's VPN service: hands the OpenVPN profile to the engine, runs the tunnel thread that the
 * settings choose, and keeps a bounded log that bound fragments listen to.
 */
public class JxVPNService extends VpnService {
    public static final String ACTION_BIND = "dev.frs.vpn.BIND_LOG";
    /**
     * Static, so fragments can read it without a binding; only startVpn and stopVpn write it.
     */
    public static boolean running = false;
    /**
     * Once the buffer holds 1000 entries, each new entry drops the oldest one.
     */
    private static final int MAX_ENTRIES = 1000;

    public static class LogEntry {
        public final String text;

        public LogEntry(String text) {
            this.text = text;
        }
    }

    public interface LogListener {
        void onLog(LogEntry logEntry);

        // The VPN started or stopped (see running).
        default void onStateChanged() {
        }
    }

    public class LocalBinder extends Binder {
        public JxVPNService getService() {
            return JxVPNService.this;
        }
    }

    private final ArrayDeque<LogEntry> logBuffer = new ArrayDeque<>();
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OpenVpnEngine engine;
    private Thread tunnelThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Other bind actions get VpnService's own binder, which BaseFragment does not accept.
        if (ACTION_BIND.equals(intent.getAction())) {
            return new LocalBinder();
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request while the VPN is running leaves the current engine and thread alone.
        if (!running) {
            startVpn();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    private void startVpn() {
        running = true;
        postStateChanged();
        log("Starting VPN\n");
        engine = new OpenVpnEngine(this::log);
        // The engine gets its profile before any tunnel thread starts.
        engine.start(VpnSettings.shared.buildDefaultConfig());
        VpnSettings settings = VpnSettings.shared;
        // SOCKS settings win when several flags are set. If none of the four is set, tunnelThread
        // stays null.
        if (settings.isSocks5() || settings.isXSocks()) {
            tunnelThread = new SocksTunnelThread(handler, this);
        } else if (settings.isUseUdpMethod() || settings.isUni()) {
            tunnelThread = newTunnelThread();
        }
        if (tunnelThread != null) {
            tunnelThread.start();
        }
    }

    /**
     * Each thread's reconnect listener swaps in a fresh thread of the same kind, so stopVpn
     * interrupts the newest one. Once running is false, no new thread is made.
     */
    private TunnelThread newTunnelThread() {
        TunnelThread thread = new TunnelThread(handler, this);
        thread.setReconnectListener(new TunnelThread.ReconnectListener() {
            @Override
            public void onReconnect() {
                if (running) {
                    tunnelThread = newTunnelThread();
                    tunnelThread.start();
                }
            }
        });
        return thread;
    }

    private void stopVpn() {
        // onDestroy also calls this when the VPN never started, and then nothing happens.
        if (!running) {
            return;
        }
        running = false;
        postStateChanged();
        if (tunnelThread != null) {
            tunnelThread.interrupt();
            tunnelThread = null;
        }
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        log("VPN stopped\n");
    }

    public void log(String text) {
        final LogEntry entry = new LogEntry(text);
        synchronized (logBuffer) {
            // The size is checked inside the lock, so it cannot pass MAX_ENTRIES even when several
            // threads log at once.
            if (logBuffer.size() == MAX_ENTRIES) {
                logBuffer.removeFirst();
            }
            logBuffer.addLast(entry);
        }
        // Listeners are called on the main thread, in the order the entries were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LogListener listener : listeners) {
                    listener.onLog(entry);
                }
            }
        });
    }

    private void postStateChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LogListener listener : listeners) {
                    listener.onStateChanged();
                }
            }
        });
    }

    public ArrayDeque<LogEntry> getLogBuffer() {
        synchronized (logBuffer) {
            // Returns a copy, so callers can iterate over it without holding the lock.
            return new ArrayDeque<>(logBuffer);
        }
    }

    public void addLogListener(LogListener listener) {
        listeners.add(listener);
    }

    public void removeLogListener(LogListener listener) {
        listeners.remove(listener);
    }
}
