/*
 * Shows the servers and notice read from config.json and starts or stops the VPN through
 * VpnController. onCreate binds to the service as a listener, so state changes relabel the connect
 * button. onActivityCreated takes the LogFragment's adapter and loads the local config to learn
 * configVersion. It then asks RemoteConfigLoader for the remote config and hands that, with the
 * app's version code, to NoticeCallback. Picking a server writes its Host and Name into
 * VpnSettings.
 */
package dev.frs.vpn.fragment;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.vpn.SpinnerUtils;
import app.vpn.VpnSettings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import controller.VpnController;

import dev.frs.vpn.R;
import dev.frs.vpn.activity.MainActivity;
import dev.frs.vpn.core.BaseFragment;
import dev.frs.vpn.core.JxVPNService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import remote.RemoteConfigLoader;

/**
 * The home screen: the server list and the notice from config.json, the connect control, and the
 * remote config check. Bound to the service, so that the connect control follows its state.
 */
public class HomeFragment extends BaseFragment {
    /**
     * Taken in onActivityCreated from the LogFragment that MainActivity adds first.
     */
    public LogAdapter logAdapter;
    public ArrayAdapter<String> adapter;
    public TextView notesView;
    private Spinner serverSpinner;
    private Button connectButton;
    private JsonNode servers;
    /**
     * The ConfigVersion of the config loaded last, passed to NoticeCallback.
     */
    private double configVersion;
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        bindToService(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        notesView = view.findViewById(R.id.notes);
        serverSpinner = view.findViewById(R.id.servers);
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // position indexes servers in the same order as the names that loadServerConfig
                // put in the spinner, so Host and Name come from one entry.
                VpnSettings.shared.setMainServer(servers.get(position).get("Host").asText());
                VpnSettings.shared.setMainServerName(servers.get(position).get("Name").asText());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        connectButton = view.findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes at once. When the service reports its state change,
                // updateStatus sets the label again from running.
                if (JxVPNService.running) {
                    VpnController.stop(getActivity());
                    connectButton.setText(R.string.connect);
                } else {
                    VpnController.start(getActivity());
                    connectButton.setText(R.string.disconnect);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Needs the LogFragment to be added before this fragment. Otherwise the lookup returns
        // null and this line throws.
        logAdapter = ((LogFragment) getFragmentManager().findFragmentByTag(LogFragment.class.getName())).logAdapter;
        loadServerConfig(false);
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("OpenVPNClient", e.toString());
        }
        // configVersion here is the value set by the loadServerConfig call just above. The
        // callback runs on the main thread once the request ends.
        new RemoteConfigLoader(mapper).load(new NoticeCallback(this, versionCode, configVersion, mapper, getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    @Override
    protected void updateStatus() {
        super.updateStatus();
        // Besides the title, relabels the button from running; onStateChanged also reaches this.
        connectButton.setText(JxVPNService.running ? R.string.disconnect : R.string.connect);
    }

    @Override
    public void onLog(JxVPNService.LogEntry logEntry) {
    }

    @Override
    public void onDestroy() {
        // Removes the listener and unbinds before the fragment goes away.
        stopListening();
        super.onDestroy();
    }

    // Reads config.json (the bundled default until a remote one is saved): servers and notice.
    public void loadServerConfig(boolean updated) {
        // A config.json saved in internal storage comes before the bundled raw resource.
        File file = new File(getActivity().getFilesDir(), "config.json");
        try (InputStream in = file.exists() ? getActivity().openFileInput("config.json")
                : getResources().openRawResource(R.raw.config)) {
            JsonNode config = mapper.readTree(in);
            // Only IOException is caught. A config lacking ConfigVersion, Servers or Notice throws
            // out of this method.
            configVersion = config.get("ConfigVersion").asDouble();
            servers = config.get("Servers");
            String[] names = new String[servers.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = servers.get(i).get("Name").asText();
            }
            SpinnerUtils.setItems(getActivity(), serverSpinner, names);
            adapter = (ArrayAdapter<String>) serverSpinner.getAdapter();
            // Selects the saved server name again among the new items.
            SpinnerUtils.selectItem(serverSpinner, VpnSettings.shared.getMainServerName());
            notesView.setText(config.get("Notice").asText());
            // Only callers that pass true log the version; onActivityCreated passes false.
            if (updated) {
                JxStatus.log("Server list updated to config version " + configVersion);
            }
        } catch (IOException e) {
            Log.e("OpenVPNClient", e.toString());
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK ends the current task and starts MainActivity as its only activity,
     * so its onCreate runs again.
     */
    public static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The channel is named "Notices", at default importance. Creating a channel whose ID already
     * exists makes no second one.
     */
    public void createDeveloperChannel(NotificationManager notificationManager, String channelId) {
        notificationManager.createNotificationChannel(
                new NotificationChannel(channelId, "Notices", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
