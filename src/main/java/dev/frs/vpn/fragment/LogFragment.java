/*
 * Shows the VPN log in a list and feeds it from the VPN service. onCreate binds to the service
 * before any view exists. onActivityCreated then builds the adapter, applies the saved view mode
 * and logs a device and version header. Once the fragment is bound, onPostBind replays the
 * service's buffered output, and onLog adds live entries. All text goes through appendLog to
 * JxStatus, and onDestroy unregisters the adapter from JxStatus before it stops listening.
 */
package dev.frs.vpn.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.AppVersion;

import dev.frs.vpn.R;
import dev.frs.vpn.core.BaseFragment;
import dev.frs.vpn.core.JxVPNService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;

public class LogFragment extends BaseFragment {
    /**
     * Static, so it is shared by all instances and survives recreation; onResume keeps 4 as 4 and
     * turns any other value into 3.
     */
    public static int logViewMode = 3;
    private Calendar startCalendar;
    private ArrayList<JxVPNService.LogEntry> logLines = new ArrayList<>();
    private View rootView;
    public RecyclerView logRecycler;
    public LogAdapter logAdapter;
    private String logTag = "LOG";

    // Re-emits the service's buffered log, one line at a time.
    private void replayBufferedLog() {
        // Joins all buffered entries and then splits on newlines, so an entry cut mid-line is
        // rejoined; if the joined text has no newline nothing is replayed. For example, entries
        // "a" and "b\nc" give the lines "ab" and "c", each prefixed with "OpenVPN: ".
        ArrayDeque<JxVPNService.LogEntry> bufferedLog = getBufferedLog();
        if (bufferedLog != null) {
            StringBuilder builder = new StringBuilder();
            for (JxVPNService.LogEntry logEntry : bufferedLog) {
                builder.append(logEntry.text);
            }
            if (builder.toString().contains("\n")) {
                String[] split = builder.toString().split("\n");
                for (int i = 0; i < split.length; i++) {
                    appendLog("OpenVPN: " + split[i] + "\n");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // logAdapter is created in onActivityCreated, which the fragment lifecycle runs before
        // onResume, so it is set here.
        if (logViewMode == 4) {
            this.logAdapter.setViewMode(4);
        } else {
            this.logAdapter.setViewMode(3);
        }
    }

    @Override
    public void onLog(JxVPNService.LogEntry logEntry) {
        // Each entry is recorded and logged as-is; if it spans several lines, each line is then
        // logged again with an HTML-styled prefix. split drops trailing empty pieces, so "x\n"
        // yields one prefixed line.
        if (this.logLines != null) {
            this.logLines.add(logEntry);
            appendLog(logEntry.text);
        }
        if (logEntry.text.contains("\n")) {
            String[] split = logEntry.text.split("\n");
            for (int i = 0; i < split.length; i++) {
                appendLog("<b><font color='#FF9900'><u>OpenVPN:</font></b></u> " + split[i]);
            }
        }
    }

    @Override
    protected void onPostBind() {
        Log.d(this.logTag, "LOG: post_bind");
        replayBufferedLog();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.logRecycler = getActivity().findViewById(R.id.recyclerDrawerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        this.logAdapter = new LogAdapter(linearLayoutManager, getActivity());
        this.logRecycler.setAdapter(this.logAdapter);
        this.logRecycler.setLayoutManager(linearLayoutManager);
        this.logAdapter.setViewMode(logViewMode);
        this.startCalendar = Calendar.getInstance();
        this.startCalendar.setTimeInMillis(System.currentTimeMillis());
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Running on ").append(Build.BRAND).append(" ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(") ").append(Build.MANUFACTURER).append(", Android API ").append(Build.VERSION.SDK);
        appendLog(stringBuffer.toString());
        stringBuffer.setLength(0);
        stringBuffer.append("Version ").append(AppVersion.getVersionInfo());
        appendLog(stringBuffer.toString());
        updateStatus();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        bindToService(true);
        updateStatus();
    }

    public void appendLog(String str) {
        // Empty strings are dropped so blank entries never reach JxStatus.
        if (!str.equals("")) {
            JxStatus.log(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_log, viewGroup, false);
        this.rootView.findViewById(R.id.clearlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogFragment.this.logAdapter.clear();
            }
        });
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // The adapter is unregistered before the service listener is stopped and before the base
        // class tears down.
        JxStatus.unregister(this.logAdapter);
        releaseLogs();
        super.onDestroy();
    }

    private void releaseLogs() {
        stopListening();
    }
}
