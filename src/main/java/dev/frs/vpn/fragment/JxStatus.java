/*
 * Sends log lines to every registered LogAdapter. Each adapter registers itself in its constructor
 * and stays until unregister. log may be called from any thread, because delivery is posted to the
 * main thread, where the adapters touch their views.
 */
package dev.frs.vpn.fragment;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one log: each line reaches every registered LogAdapter on the main thread.
 */
public final class JxStatus {
    /**
     * Copy-on-write, so adding or removing an adapter during delivery does not disturb the loop.
     */
    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();

    static void register(LogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void unregister(LogAdapter adapter) {
        adapters.remove(adapter);
    }

    public static void log(final String line) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (LogAdapter adapter : adapters) {
                    adapter.add(line);
                }
            }
        });
    }

    public static void addLog(String line) {
        log(line);
    }
}
