/*
 * Opens the update download link from a remote config node: clicking the update button reads the
 * node's ApkUrl text and passes it to the system as a view intent, started from the home fragment.
 */
package dev.frs.vpn.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;

class ApkLinkClickListener implements View.OnClickListener {
    final NoticeCallback callback;
    final JsonNode node;

    @Override
    public void onClick(View view) {
        String apkUrl = this.node.get("ApkUrl").asText();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(apkUrl));
        this.callback.homeFragment.startActivity(intent);
    }

    ApkLinkClickListener(NoticeCallback noticeCallback, JsonNode jsonNode) {
        this.callback = noticeCallback;
        this.node = jsonNode;
    }
}
