package com.gallabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallabex.Playlist.AdvanceType;
import com.gallabex.Playlist.RepeatMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        for (int i = 0; i < size; i++) {
            playlist.add(new AudioItem(AudioItem.Type.ASSET, "t" + i + ".wav", "T" + i, ""));
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        playlist.next(AdvanceType.END_OF_TRACK);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.next(AdvanceType.END_OF_TRACK);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(AdvanceType.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.next(AdvanceType.END_OF_TRACK);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist playlist = playlist(20);
        Playlist original = playlist(20);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        assertEquals(20, playlist.size());
        assertTrue(playlist.isSamePlaylist(original));
        for (int i = 0; i < original.size(); i++) {
            assertTrue(playlist.indexOfUri(original.getItemUri(i)) >= 0);
        }
    }
}
