/*
 * Keeps log lines and their arrival times in two parallel lists, fed by JxStatus on the main
 * thread. Each add notifies the RecyclerView and scrolls to the new last line. Binding renders the
 * line as HTML, led by its time when the view mode is 4.
 */
package dev.frs.vpn.fragment;

import android.app.Activity;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The log's lines, formatted from their HTML. View mode 4 also shows each line's time; any other
 * mode (3) shows the text alone.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LineHolder> {
    private final List<String> lines = new ArrayList<>();
    /**
     * Shares its index with lines: times.get(i) is when lines.get(i) arrived. Both lists change
     * together.
     */
    private final List<Long> times = new ArrayList<>();
    private final LinearLayoutManager layoutManager;
    private final Activity activity;
    private int viewMode = 3;

    static class LineHolder extends RecyclerView.ViewHolder {
        LineHolder(TextView view) {
            super(view);
        }
    }

    public LogAdapter(LinearLayoutManager layoutManager, Activity activity) {
        this.layoutManager = layoutManager;
        this.activity = activity;
        JxStatus.register(this);
    }

    void add(String line) {
        lines.add(line);
        times.add(System.currentTimeMillis());
        notifyItemInserted(lines.size() - 1);
        // Keeps the newest line in view.
        layoutManager.scrollToPosition(lines.size() - 1);
    }

    public void clear() {
        lines.clear();
        times.clear();
        notifyDataSetChanged();
    }

    public void setViewMode(int mode) {
        // Any value other than 4 maps to 3; for example, setViewMode(7) shows the text alone.
        viewMode = mode == 4 ? 4 : 3;
        notifyDataSetChanged();
    }

    @Override
    public LineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LineHolder(new TextView(activity));
    }

    @Override
    public void onBindViewHolder(LineHolder holder, int position) {
        String text = lines.get(position);
        if (viewMode == 4) {
            // For example, in mode 4 the line "<b>Up</b>" shows as the locale's time, a space,
            // then the bold word.
            text = DateFormat.getTimeInstance().format(new Date(times.get(position))) + " " + text;
        }
        ((TextView) holder.itemView).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }
}
