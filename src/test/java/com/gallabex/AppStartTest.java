/*
 * Robolectric tests of application start-up and of the about screen. The first test asks the
 * package manager for every launcher activity in the app's own package and compares their sorted
 * class names. The second builds the about activity through its full lifecycle and checks the
 * texts and visibilities it sets. It then sends the home item and expects the activity to finish.
 */
package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.Set;
import java.util.TreeSet;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndTheFourScreensAreLauncherEntries() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        // Limiting the query to the app's own package keeps launcher activities of other packages
        // out of the result.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // A TreeSet sorts the names, so the string comparison below does not depend on the order
        // the package manager returns them in.
        Set<String> entries = new TreeSet<>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        assertEquals("[com.gallabex.Audio482844, com.gallabex.Audio482845, com.gallabex.Audio482854, "
                + "com.gallabex.Audio482856]", entries.toString());
    }

    @Test
    public void aboutScreenShowsItsTextsAndUpCloses() {
        ActivityController<AndromoAboutActivity> controller =
                Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        AndromoAboutActivity activity = controller.get();
        assertEquals("About Gallabex", activity.getActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Example Developer", text(activity, R.id.app_developer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.1.2/476", text(activity, R.id.build_version));
        assertEquals("Copyright © 2018", text(activity, R.id.copyright));
        assertEquals(View.GONE, activity.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_separator).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_text).getVisibility());
        // Home-as-up must be among the display options; masking the single bit lets the other
        // options take any value.
        assertTrue((activity.getActionBar().getDisplayOptions()
                & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A menu item with the platform's home id behaves like a press of the up arrow.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        assertTrue(activity.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
