/*
 * Tests the log drawer of MainActivity, read through TestHost.logLines, which binds one view
 * holder per adapter item and trims its text. start builds the activity and waits up to two
 * seconds for at least two lines, the device line and the version line. The static
 * LogFragment.logViewMode is changed by one test and set back to 3 after every test.
 */
package dev.frs.vpn.fragment;

import android.app.Application;

import dev.frs.vpn.R;
import dev.frs.vpn.activity.MainActivity;
import dev.frs.vpn.core.JxVPNService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static dev.frs.vpn.TestHost.boundVpnService;
import static dev.frs.vpn.TestHost.logLines;
import static dev.frs.vpn.TestHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {

    @After
    public void resetMode() {
        // The mode is static, so without this reset mode 4 would carry over into later tests.
        LogFragment.logViewMode = 3;
    }

    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> logLines(activity).size() >= 2, 2000);
        return activity;
    }

    @Test
    public void startShowsHomeAndLogWithDeviceAndVersion() throws Exception {
        MainActivity activity = start();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(HomeFragment.class.getName()));
        List<String> lines = logLines(activity);
        assertTrue(lines.get(0).startsWith("Running on "));
        // The second line shows the app's version name and build number.
        assertEquals("Version 1.0 Build 1", lines.get(1));
    }

    @Test
    public void loggedLineShowsFormattedAndClearEmptiesTheList() throws Exception {
        MainActivity activity = start();
        // The markup is rendered, so the line shows only the text hello.
        JxStatus.log("<b><font color='red'>hello</font></b>");
        assertTrue(runUntil(() -> logLines(activity).contains("hello"), 2000));
        activity.findViewById(R.id.clearlog).performClick();
        // Clearing takes effect at once, without idling the looper.
        assertTrue(logLines(activity).isEmpty());
    }

    @Test
    public void viewModeFourShowsEachLinesTime() throws Exception {
        LogFragment.logViewMode = 4;
        MainActivity activity = start();
        // Mode 4 prefixes each line with a time, matched loosely here by a digit, a colon and two
        // digits before the version text.
        assertTrue(logLines(activity).get(1).matches(".*\\d:\\d\\d.* Version 1.0 Build 1"));
    }

    @Test
    public void bufferedEntriesReplayOnBindAndNewEntriesShowWholeAndPerLine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<JxVPNService> service = boundVpnService(app);
        // Logged before the activity binds, so these lines reach the screen from the service's
        // buffer on binding; each line shows with an OpenVPN prefix.
        service.get().log("first\nsecond\n");
        MainActivity activity = start();
        assertTrue(runUntil(() -> logLines(activity).contains("OpenVPN: second"), 2000));
        assertTrue(logLines(activity).contains("OpenVPN: first"));

        service.get().log("x\ny");
        assertTrue(runUntil(() -> logLines(activity).contains("OpenVPN: y"), 2000));
        List<String> lines = logLines(activity);
        // The whole entry is shown as well, with its line break kept or turned into a space, so
        // either form is accepted.
        assertTrue(lines.toString(), lines.contains("x\ny") || lines.contains("x y"));
        assertTrue(lines.contains("OpenVPN: x"));
    }
}
