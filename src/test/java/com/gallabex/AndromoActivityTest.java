package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the audio screens use the base: its layout, toolbar title and list listeners. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

        static String[] parents = new String[0];
        static boolean reachable = true;
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio482844_activity_title);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public boolean onCreateOptionsMenu(android.view.Menu menu) {
            return onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return reachable;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            calls.add("swatch " + Integer.toHexString(color) + " " + textColor);
        }

        @Override
        public void onDelayedAdLoad() {
            calls.add("ads");
        }

        @Override
        public void onItemClicked(int position) {
            calls.add("click " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
        }
    }

    private static Screen open(String[] parents, boolean reachable) {
        Screen.parents = parents;
        Screen.reachable = reachable;
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void toolbarIsTheActionBarAndTheMenuOpensAbout() {
        Screen screen = open(new String[0], true);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Audio 1", screen.getActionBar().getTitle().toString());
        assertEquals("Audio 1", toolbar.getTitle().toString());
        assertEquals(0, screen.getActionBar().getDisplayOptions()
                & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("[swatch ff3f51b5 -1]", screen.calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[swatch ff3f51b5 -1, ads]", screen.calls.toString());

        Menu menu = toolbar.getMenu();
        assertEquals("About Gallabex", menu.findItem(R.id.about).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.about, 0));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upOpensAReachableParentElseOnlyFinishes() {
        String[] parents = { AndromoAboutActivity.class.getName() };
        Screen screen = open(parents, true);
        assertTrue((screen.getActionBar().getDisplayOptions()
                & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(parents[0], up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        screen = open(parents, false);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playlistAdapterShowsOneRowPerTrackAndMarksTheCurrentOne() {
        Screen screen = open(new String[0], true);
        Playlist playlist = new Playlist();
        playlist.add(new AudioItem(AudioItem.Type.ASSET, "a.mp3", "First", "One"));
        playlist.add(new AudioItem(AudioItem.Type.URL, "http://x/b.mp3", "Second", ""));
        playlist.setCurrentIndex(1);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        recycler.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist,
                R.layout.audio_list_row_audio482844));

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("First", title(first).getText().toString());
        assertFalse(title(first).getTypeface() != null && title(first).getTypeface().isBold());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.track_row_now_playing).getVisibility());
        assertEquals(Typeface.BOLD, title(second).getTypeface().getStyle());
        assertEquals(View.VISIBLE, second.findViewById(R.id.track_row_now_playing).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.track_row_description).getVisibility());

        second.performClick();
        first.performLongClick();
        assertEquals("click 1", screen.calls.get(screen.calls.size() - 2));
        assertEquals("menu 0", screen.calls.get(screen.calls.size() - 1));

        // A row dropped by a new playlist reports NO_POSITION.
        ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(null);
        assertEquals(0, recycler.getChildCount());
        first.performClick();
        assertEquals("click -1", screen.calls.get(screen.calls.size() - 1));
    }

    private static TextView title(View row) {
        return (TextView) row.findViewById(R.id.track_row_title);
    }
}
