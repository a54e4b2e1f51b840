package dev.frs.vpn.activity;

import android.app.Activity;
import android.os.Bundle;

import app.vpn.AppVersion;
import app.vpn.VpnSettings;

import dev.frs.vpn.R;
import dev.frs.vpn.fragment.HomeFragment;
import dev.frs.vpn.fragment.LogFragment;

import vpn.jx.main.logger.JxUdpStatus;

/**
 * The launcher: the home screen above the log.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppVersion.init(this);
        VpnSettings.shared.init(getApplicationContext());
        JxUdpStatus.init(getApplicationContext());
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            // The log goes first, so that the home screen finds its adapter.
            getFragmentManager().beginTransaction()
                    .add(R.id.log_container, new LogFragment(), LogFragment.class.getName())
                    .add(R.id.home_container, new HomeFragment(), HomeFragment.class.getName())
                    .commit();
        }
    }
}
