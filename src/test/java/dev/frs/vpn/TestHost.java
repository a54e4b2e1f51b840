package dev.frs.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dev.frs.vpn.core.JxVPNService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: runs the main looper, keeps the app's service and reads the log screen. */
public final class TestHost {

    // One JxVPNService instance for binding and starting, as Android keeps it.
    public static ServiceController<JxVPNService> boundVpnService(Application app) {
        ServiceController<JxVPNService> service = Robolectric.buildService(JxVPNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JxVPNService.class),
                service.get().onBind(new Intent(JxVPNService.ACTION_BIND)));
        return service;
    }

    // Whether the intent asks to start or stop JxVPNService. Binding is recorded among started
    // services too; its intent carries ACTION_BIND.
    public static boolean asksForVpnService(Intent intent) {
        return intent != null && intent.getComponent().getClassName().equals(JxVPNService.class.getName())
                && !JxVPNService.ACTION_BIND.equals(intent.getAction());
    }

    // Takes the recorded started services up to the app's request to start JxVPNService.
    public static boolean takeVpnServiceStart(Application app) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (asksForVpnService(intent)) {
                return true;
            }
        }
        return false;
    }

    public static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advances the looper's clock too, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static boolean portFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static List<String> logLines(Activity activity) {
        return logLines((RecyclerView) activity.findViewById(R.id.recyclerDrawerView));
    }

    public static List<String> logLines(RecyclerView view) {
        RecyclerView.Adapter adapter = view.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, 0);
            adapter.bindViewHolder(holder, i);
            lines.add(((TextView) holder.itemView).getText().toString().trim());
        }
        return lines;
    }
}
