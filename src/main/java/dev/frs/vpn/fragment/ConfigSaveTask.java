/*
 * Replaces the stored server config with a newer remote one and reloads it; NoticeCallback runs it
 * after a short delay. Both list adapters are cleared before the reload and notified after it. The
 * app restarts only when the VPN service is not running.
 */
package dev.frs.vpn.fragment;

import app.vpn.VpnSettings;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import dev.frs.vpn.core.JxVPNService;

import java.io.IOException;

class ConfigSaveTask implements Runnable {
    final NoticeCallback callback;
    final JsonNode config;

    @Override
    public void run() {
        try {
            this.callback.homeFragment.logAdapter.clear();
            this.callback.homeFragment.adapter.clear();
            // Overwrites config.json in app-private storage; on an IOException the reload and
            // restart below are skipped and the error is only logged.
            this.callback.mapper.writeValue(this.callback.context.openFileOutput("config.json", Context.MODE_PRIVATE), this.config);
            this.callback.homeFragment.loadServerConfig(true);
            this.callback.homeFragment.logAdapter.notifyDataSetChanged();
            this.callback.homeFragment.adapter.notifyDataSetChanged();
            if (JxVPNService.running) {
                VpnSettings.shared.setNew(true);
            } else {
                VpnSettings.shared.setNew(false);
                HomeFragment.restartApp(this.callback.homeFragment.getActivity());
            }
        } catch (IOException e) {
            Log.e("OpenVPNClient", e.toString());
        }
    }

    ConfigSaveTask(NoticeCallback noticeCallback, JsonNode jsonNode) {
        this.callback = noticeCallback;
        this.config = jsonNode;
    }
}
