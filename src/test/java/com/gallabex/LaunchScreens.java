/*
 * Finds every MAIN/LAUNCHER activity the manifest declares for the app's package and starts each
 * one through the ScreenHost rule. It then walks the view tree to collect list rows and controls,
 * adds the toolbar's menu items, and prints everything as a report. For each screen, the test
 * checks that it runs under AndromoApplication and shows at least one row. Each screen is then
 * taken down through the host before the next one starts.
 */
package com.gallabex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as the launcher does: the manifest's MAIN/LAUNCHER entries, through
 * AndromoApplication, each screen that is in the build with its services, and prints what each
 * shows: its title, its list rows and its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreens {

    @Rule
    public final ScreenHost host = new ScreenHost();

    @Test
    public void launcherEntriesStartThroughTheApplicationAndShowTheirRows() throws Exception {
        Application app = host.app;
        assertTrue(app instanceof AndromoApplication);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Restricting the query to the app's own package means only the launcher entries from this
        // manifest are visited.
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        int built = 0;
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Activity screen = host.opened(
                    Robolectric.buildActivity(cls, new Intent(launcher).setClassName(app, name)).setup());
            assertSame(app, screen.getApplication());
            List<String> rows = new ArrayList<>();
            List<String> controls = new ArrayList<>();
            read(screen.getWindow().getDecorView(), rows, controls);
            // The toolbar is skipped by read(), so its menu items are added to the controls here
            // instead.
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                controls.add("menu: " + menu.getItem(i).getTitle());
            }
            System.out.println(name + "\n  title: " + screen.getActionBar().getTitle()
                    + "\n  rows:\n    " + String.join("\n    ", rows)
                    + "\n  controls:\n    " + String.join("\n    ", controls) + "\n");
            // The activity name is the assertion message, which shows which screen came up without
            // rows.
            assertFalse(name, rows.isEmpty());
            host.screen.pause().stop().destroy();
            host.run();
            built++;
        }
        // This fails when the manifest yields no launcher entries at all, since the loop would
        // otherwise pass without testing anything.
        assertTrue(built > 0);
    }

    /** Collects the visible row texts of the list, and the visible buttons and texts beside it. */
    private static void read(View view, List<String> rows, List<String> controls) {
        // Returning here skips the whole subtree, so children of a hidden group are never read,
        // even if they are marked visible themselves.
        if (view.getVisibility() != View.VISIBLE || view instanceof Toolbar) {
            return;
        }
        if (view.getId() == R.id.recycler) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                // A row's texts and controls go into one shared list, so each child of the list
                // becomes a single line, for example "Title | Artist".
                read(list.getChildAt(i), texts, texts);
                rows.add(String.join(" | ", texts));
            }
        } else if (view instanceof ImageButton || view instanceof Button) {
            CharSequence label = view instanceof Button ? ((Button) view).getText() : view.getContentDescription();
            controls.add("button: " + label);
        } else if (view instanceof SeekBar) {
            controls.add("seek bar: " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out so that blank placeholders do not show up as controls.
            if (text.length() > 0) {
                controls.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                read(((ViewGroup) view).getChildAt(i), rows, controls);
            }
        }
    }
}
