/*
 * Robolectric tests build MainActivity and advance the main looper's clock to check which intent
 * it starts, and when. Helpers can register the target package with the shadow package manager,
 * build the activity, then idle the looper and read the next started intent. Tests build several
 * activities in a row, so later expectations depend on earlier builds, such as the wait growing
 * from 1000 to 20000 ms.
 */
package com.fenvalix.babysleep.unlock;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String APP = "com.fenvalix.babysleep";
    private MainActivity activity;

    /**
     * Running the paused main looper forward by millis runs due delayed posts, then returns the
     * next started intent, or null if there is none.
     */
    private Intent startedAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install() {
        shadowOf(getApplication().getPackageManager()).addPackage(APP);
    }

    /**
     * setup() runs create, start and resume, so the text and the install button's visibility
     * reflect the installed state.
     */
    private void shows(int text, boolean install) {
        activity = buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getText(text), ((TextView) activity.findViewById(R.id.text)).getText());
        assertEquals(install, activity.findViewById(R.id.install).isShown());
    }

    private Intent clickInstall() {
        shows(R.string.not_installed, true);
        activity.findViewById(R.id.install).performClick();
        assertTrue(activity.isFinishing());
        return startedAfter(0);
    }

    /**
     * Nothing may start at millis-1 but something must start one ms later, which pins the exact
     * delay; for 1000, nothing starts by 999 and the launch comes at 1000.
     */
    private void assertWaits(long millis) {
        activity = buildActivity(MainActivity.class).create().start().get();
        assertNull(startedAfter(millis - 1));
        assertNotNull(startedAfter(1));
    }

    @Test
    public void installedAppIsStarted() {
        install();
        shows(R.string.welcome, false);
        assertEquals(APP + ".MainActivity", startedAfter(1000).getComponent().getClassName());
    }

    @Test
    public void missingAppOpensStore() {
        shows(R.string.not_installed, true);
        assertEquals("market://details?id=" + APP, startedAfter(1000).getDataString());
        assertTrue(activity.isFinishing());
        // An activity stopped before its delay ends must start nothing, even after 20000 ms.
        buildActivity(MainActivity.class).setup().stop();
        assertNull(startedAfter(20000));
    }

    @Test
    public void installOpensStoreAndFinishes() {
        assertEquals("market://details?id=" + APP, clickInstall().getDataString());
        // With activity checking on, the store intent is not recorded as started, so the second
        // click yields null.
        shadowOf(getApplication()).checkActivities(true);
        assertNull(clickInstall());
    }

    @Test
    public void delayFollowsFirstRunAndInstall() {
        assertWaits(1000);
        assertWaits(20000);
        install();
        assertWaits(1);
    }
}
