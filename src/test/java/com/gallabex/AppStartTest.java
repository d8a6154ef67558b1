package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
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
    public void applicationStartsFromTheManifest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo about = pm.getActivityInfo(new android.content.ComponentName("com.gallabex",
                "com.gallabex.AndromoAboutActivity"), 0);
        assertNotNull(about);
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
        assertTrue((activity.getActionBar().getDisplayOptions()
                & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        assertTrue(activity.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
