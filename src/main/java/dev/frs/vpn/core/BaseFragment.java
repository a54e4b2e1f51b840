/*
 * Binds a fragment to JxVPNService through its local binder and, if asked, registers the fragment
 * as a log listener once the connection arrives. bindToService records whether to listen before it
 * binds. onServiceConnected reads that flag to register and then calls onPostBind. stopListening
 * undoes both the registration and the binding. State changes from the service reach updateStatus,
 * which sets the activity title from the service's static running flag.
 */
package dev.frs.vpn.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import dev.frs.vpn.R;

import java.util.ArrayDeque;

/**
 * A fragment that binds to JxVPNService and listens to its log.
 */
public abstract class BaseFragment extends Fragment implements JxVPNService.LogListener {
    /**
     * Set only while connected: null before the binder arrives, after a disconnect, and after
     * stopListening.
     */
    private JxVPNService service;
    private boolean listening;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type never sets service, and onPostBind is not called.
            if (!(binder instanceof JxVPNService.LocalBinder)) {
                return;
            }
            service = ((JxVPNService.LocalBinder) binder).getService();
            // Registration waits until here because the service object is unknown until the binder
            // arrives.
            if (listening) {
                service.addLogListener(BaseFragment.this);
            }
            onPostBind();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    // Binds to the service; with listen, its new log entries come to onLog.
    protected void bindToService(boolean listen) {
        listening = listen;
        Activity activity = getActivity();
        Intent intent = new Intent(activity, JxVPNService.class).setAction(JxVPNService.ACTION_BIND);
        // The binding is made on the application context, so it is not tied to this activity.
        // bound records whether bindService accepted it, and stopListening unbinds only in that
        // case.
        bound = activity.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    protected void onPostBind() {
    }

    protected ArrayDeque<JxVPNService.LogEntry> getBufferedLog() {
        return service == null ? null : service.getLogBuffer();
    }

    /**
     * Both steps are guarded, so a second call does nothing more.
     */
    protected void stopListening() {
        if (service != null) {
            service.removeLogListener(this);
            service = null;
        }
        if (bound) {
            getActivity().getApplicationContext().unbindService(connection);
            bound = false;
        }
    }

    @Override
    public void onStateChanged() {
        updateStatus();
    }

    // Shows whether the VPN runs in the activity's title.
    protected void updateStatus() {
        Activity activity = getActivity();
        // getActivity returns null once the fragment is detached, and then the title is left
        // alone.
        if (activity != null) {
            activity.setTitle(JxVPNService.running ? R.string.state_connected : R.string.state_disconnected);
        }
    }
}
