package dev.frs.vpn;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dev.frs.vpn.activity.MainActivity;
import dev.frs.vpn.core.JxVPNService;
import dev.frs.vpn.core.TunnelThread;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: MainActivity under Robolectric, nativeLibraryDir at stubs/,
 * the remote config and account check pointed at this machine (-Dconfig.url, -Dcheck.url), settings
 * from -Dpref.KEY=VALUE. With -Dconnect it also presses Connect and runs the service that this asks
 * for. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<JxVPNService> service;

    // Each argument NAME=VALUE (or NAME) is taken as -DNAME=VALUE.
    public static void main(String[] args) {
        for (String arg : String.join(" ", args).trim().split("\\s+")) {
            if (!arg.isEmpty()) {
                System.setProperty(arg.split("=", 2)[0], arg.contains("=") ? arg.split("=", 2)[1] : "");
            }
        }
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("CONFIG_URL", System.getProperty("config.url", "http://127.0.0.1:8000/config.json"));
        // -Dpref.KEY=VALUE enters a setting, as the user would.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pref.")) {
                String value = System.getProperty(name);
                if (value.equals("true") || value.equals("false")) {
                    prefs.putBoolean(name.substring(5), Boolean.parseBoolean(value));
                } else {
                    prefs.putString(name.substring(5), value);
                }
            }
        }
        prefs.commit();
        TunnelThread.checkUrl = System.getProperty("check.url", "http://127.0.0.1:8000/account.json");
        service = TestHost.boundVpnService(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3000);
        if (System.getProperty("connect") != null) {
            activity.findViewById(R.id.connect).performClick();
            run(8000);
        }
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "");
        }
        // The host ends the app: it stops the service, whose tunnel ends the client process.
        if (JxVPNService.running) {
            service.destroy();
        }
        TestHost.runUntil(() -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive), 5000);
    }

    // Runs the main looper and starts or stops the app's service when the app asks for it.
    private void run(long millis) throws InterruptedException {
        TestHost.runUntil(() -> {
            if (TestHost.takeVpnServiceStart(app)) {
                service.startCommand(0, 1);
            }
            if (TestHost.asksForVpnService(shadowOf(app).getNextStoppedService()) && JxVPNService.running) {
                service.destroy();
            }
            return false;
        }, millis);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            System.out.println(indent + "Server: " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof RecyclerView) {
            System.out.println(indent + "Log:");
            for (String line : TestHost.logLines((RecyclerView) view)) {
                System.out.println(indent + "  " + line);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
