/*
 * Handles the remote config result shown on the home screen. It offers an app update when the
 * remote APK version is newer than the installed one and shows the notice text. It then takes one
 * of three paths: a newer config version schedules ConfigSaveTask, a changed notice shows a
 * dialog, and otherwise a set notification flag posts the notice as a system notification. A null
 * result does nothing.
 */
package dev.frs.vpn.fragment;

import remote.RemoteConfigLoader;

import app.vpn.VpnSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.frs.vpn.R;
import dev.frs.vpn.activity.MainActivity;

class NoticeCallback implements RemoteConfigLoader.ConfigCallback {
    final HomeFragment homeFragment;
    final int version;
    final Double configVersion;
    final ObjectMapper mapper;
    final Context context;

    @Override
    public void onResult(JsonNode jsonNode) {
        if (jsonNode != null) {
            // Any failure in the update check, such as a missing ApkVersion key, is swallowed so
            // that the notice handling below still runs.
            try {
                // For example, ApkVersion 12.0 against version 10 shows the non-cancelable update
                // dialog, whose button opens ApkUrl through ApkLinkClickListener.
                if (jsonNode.get("ApkVersion").asDouble() > this.version) {
                    try {
                        Dialog dialog = new Dialog(this.homeFragment.getActivity(), R.style.JX_AppTheme);
                        View dialogView = this.homeFragment.getActivity().getLayoutInflater().inflate(R.layout.ps, null);
                        dialog.setContentView(dialogView);
                        dialog.setCancelable(false);
                        ((TextView) dialogView.findViewById(R.id.changes)).setText(jsonNode.get("ApkMsg").asText());
                        dialogView.findViewById(R.id.updt).setOnClickListener(new ApkLinkClickListener(this, jsonNode));
                        dialog.show();
                    } catch (Exception e) {
                        Log.e("OpenVPNClient", e.toString());
                    }
                }
            } catch (Exception unused) {
            }
            this.homeFragment.notesView.setText(jsonNode.get("Notice").asText());
            if (jsonNode.get("ConfigVersion").asDouble() > this.configVersion) {
                // The save runs 300 ms later on the looper of the thread that created the Handler.
                // This branch wins over both notice paths, so a config update suppresses the
                // notice dialog and the notification for this result.
                new Handler().postDelayed(new ConfigSaveTask(this, jsonNode), 300);
            } else if (!VpnSettings.shared.getLastNotice().equals(jsonNode.get("Notice").asText())) {
                VpnSettings.shared.setLastNotice(jsonNode.get("Notice").asText());
                new AlertDialog.Builder(this.context, R.style.JxDialogStyle).setTitle("Notice !!").setMessage(jsonNode.get("Notice").asText()).setPositiveButton("Okay", null).create().show();
            } else if (VpnSettings.shared.isNotif()) {
                NotificationManager notificationManager = (NotificationManager) this.homeFragment.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(this.homeFragment.getActivity());
                // From Android O on, notifications need a channel; here the package name is its
                // id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(this.homeFragment.getActivity().getPackageName());
                    this.homeFragment.createDeveloperChannel(notificationManager, this.homeFragment.getActivity().getPackageName());
                }
                Intent intent = new Intent(this.homeFragment.getActivity(), MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is
                // added there.
                PendingIntent contentIntent = PendingIntent.getActivity(this.homeFragment.getActivity(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentTitle("Notice").setStyle(new Notification.BigTextStyle().bigText(jsonNode.get("Notice").asText())).setLargeIcon(BitmapFactory.decodeResource(this.homeFragment.getResources(), R.drawable.ic_notice)).setDefaults(Notification.DEFAULT_ALL).setContentIntent(contentIntent).setPriority(Notification.PRIORITY_HIGH).setSmallIcon(R.drawable.ic_notice);
                notificationManager.notify(4130, builder.getNotification());
                VpnSettings.shared.setNotif(false);
            }
        }
    }

    NoticeCallback(HomeFragment homeFragment, int version, Double configVersion, ObjectMapper objectMapper, Context context) {
        this.homeFragment = homeFragment;
        this.version = version;
        this.configVersion = configVersion;
        this.mapper = objectMapper;
        this.context = context;
    }
}
