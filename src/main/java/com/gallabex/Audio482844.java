/*
 * Shows one playlist of audio tracks in a list with transport controls, and drives two bound
 * services: AudioService for playback and AudioCacheService for downloaded copies. The list is
 * either built at once from resource arrays or comes from the Audio482844_PlaylistManager service,
 * which loads, expands and saves a JSON file and reports back through local broadcasts. Playback
 * events come back the same way and update the seek bar, time labels, title and play/pause
 * buttons, but only while the service holds a list that isSamePlaylist as this one. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local and the service
 * playlist. Per-track context actions set ringtones after a permission chain, share, download,
 * rewind, and fetch track info into dialogs through async tasks. Services and receivers are bound
 * and registered in onStart and released in onStop, and PlaylistCacheSyncTask reconciles cache
 * records with files on disk after each list refresh.
 */
package com.gallabex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's track-click
 * and context-menu listener, so taps and long presses on list rows come back into onItemClicked
 * and onCreateItemContextMenu.
 */
public class Audio482844
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Handles the playlist manager's broadcasts. It is registered in onStart and unregistered in
     * onStop, so results that arrive while the activity is stopped are not seen here; onRestart
     * asks the manager again instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist is computed before the playlist field is replaced, so it compares the
            // service's list with the old local one. A service with no list counts as same, so it
            // is handed the new list below.
            if ("com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Our playlist loaded
                boolean samePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Save our current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the swap; getShuffleMode and getRepeatMode read
                // preferences first, so the user's stored choice overrides whatever modes the
                // loaded file carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get our loaded playlist
                Playlist loadedPlaylist = Audio482844_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // From here on the field and loadedPlaylist are the same object, which matters
                    // inside mergeLoadedPlaylist, where the service list is compared with the
                    // field.
                    playlist = loadedPlaylist;
                    // Restore current repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeLoadedPlaylist may point the service at the new list and copy over the
                    // service's current index and player state before the adapter redraws.
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager so the restored shuffle
                    // and repeat modes are stored with it.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Setting the list again and zeroing the error count keeps the service on
                        // the new object even when mergeLoadedPlaylist returned early.
                        audioService.errorCount = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.State playerState = audioService.getState();
                        // A paused player restarts the blinking of the current-time label, which
                        // refreshControls may have just reset.
                        if (playerState == AudioService.State.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved file, so the list is rebuilt from resources;
                // that ends in a PLAYLIST_EXPANDED broadcast handled below.
                expandPlaylist();
            } else if ("com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded
                boolean samePlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Save our current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same swap as after a load, but nothing is saved here because expandPlaylist
                // already asked the manager to save after expanding, and the controls are not
                // refreshed.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get our loaded playlist
                Playlist loadedPlaylist = Audio482844_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore current repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist stops even when the manager
                // returned no list.
                stopRefreshAnimation();
            } else if ("com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved, nothing to do
            } else if ("com.gallabex.Audio482844.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.gallabex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be the name of a PlaylistStatus constant for valueOf;
                    // only an expanding error changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gallabex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Forwards playback events from AudioService to the controls. It is registered in onStart for
     * the five actions tested below and dropped in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event is ignored while the service is busy with another list, so another
            // screen's playback never moves this seek bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.gallabex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gallabex.extra.STATE");
                // The state extra has to be the name of an AudioService.State constant, as valueOf
                // is used on it directly.
                AudioService.State playerState = AudioService.State.valueOf(state);
                if (playerState == AudioService.State.Playing) {
                    // Playing refreshes all controls first so the seek bar gets its maximum and
                    // the one-second progress loop starts.
                    refreshControls();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                } else if (playerState == AudioService.State.Paused) {
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                } else if (playerState == AudioService.State.Stopped) {
                    if (seekBar == null) {
                        // onStop clears the seek bar field, so it is looked up again before being
                        // reset to zero.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTitleBlink();
                    // The title is blanked only when it shows something other than the no-track
                    // text, so an existing no-track message stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                } else if (playerState == AudioService.State.Preparing) {
                    if (audioService != null) {
                        // While preparing, the service's now-playing text is shown and the buttons
                        // switch to the playing layout before any audio starts.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gallabex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing and is shown through
                    // TimeFormatter, the same format refreshControls uses.
                    int position = intent.getIntExtra("com.gallabex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.gallabex.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a real text that arrives while the
                // service is stopped becomes empty, unless the no-track text is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.gallabex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gallabex.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.gallabex.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    @Override
    public final void onItemClicked(int position) {
        // Negative positions such as -1 are dropped before playTrack touches the playlist index.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean defaultEnabled = true;
    private static AndromoActivity.DetailFilter themeHelper = new AndromoActivity.DetailFilter();

    /**
     * Parent navigation is offered only when the shared static DetailFilter matches this activity
     * for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.matches(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482844_activity_title);
    }

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * These group ids also serve as permission request codes: setRingtoneWithPermission passes the
     * ringtone, notification and alarm ids to requestPermissions, and onRequestPermissionsResult
     * switches on the same values. The item id of each menu entry carries the track position.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_MENU = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid index; each uses the position as its item id, which
        // onContextItemSelected reads back with getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device whose telephony reports a phone
            // type; notification and alarm depend on their flags alone.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Set true and false by cacheServiceConnection and cleared in onStop.
     */
    private boolean cacheServiceBound;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local list is pushed to the service before the play intent, so the track
                    // index in the intent refers to this list; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gallabex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With our list in the service, the service moves back a track; otherwise only the
                // local cursor moves and the rows redraw, with no playback started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Same split as previous: the service skips when it holds our list, else
                    // Playlist.next with MANUAL advance moves the local cursor.
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states; any mode other than SEQUENTIAL switches back
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; the group id chooses
        // the action below.
        int position = item.getItemId();
        if (position == -1) {
            // shouldn't happen
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // On Android 6.0 and later the app must be granted the system write-settings
                    // right first; canWriteSettings returns true on older versions, so they go
                    // straight to the storage-permission step.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    // shareIntent stays null when no playlist or item is found; a toast explains
                    // which, and no chooser opens.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem menuItem = playlist.get(position);
                        if (menuItem != null) {
                            String shareText = buildNowPlayingText(menuItem);
                            // An item with neither title nor uri gives an empty text, which falls
                            // back to the listening-to string with the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem menuItem = playlist.get(position);
                    if (menuItem != null) {
                        menuItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to choose and start the fetch task.
                        pendingTrackItem = menuItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem menuItem = playlist.get(position);
                    // Only downloadable items that are not live streams qualify; others are
                    // ignored without a message.
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                        // Separate generated request codes keep this pending intent from matching
                        // an earlier one built for another track, since PendingIntent reuses
                        // entries with the same code and an equal intent.
                        final int requestId = IdGenerator.generateId();
                        // Playback intent fired once the download is done
                        final Playlist itemPlaylist = playlist;
                        final String itemTitle = menuItem.title;
                        Intent autoPlayIntent =
                                new Intent("com.gallabex.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries index, player type, playlist id, the manager's
                        // action prefix and the title, so the service can tell which list and
                        // track to play once the download has finished.
                        autoPlayIntent.putExtra("com.gallabex.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            autoPlayIntent.putExtra("com.gallabex.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        autoPlayIntent.putExtra(
                                "com.gallabex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482844_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.gallabex.extra.TITLE", itemTitle);
                        }
                        // A second pending intent wraps a LOAD request for the saved playlist file
                        // and travels inside the play intent, letting its receiver reload the
                        // list.
                        Intent playlistLoadIntent =
                                Audio482844_PlaylistManager.createLoadIntent(this, "Audio482844_playlist.json");
                        autoPlayIntent.putExtra(
                                "com.gallabex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.generateId(), playlistLoadIntent, 0));
                        PendingIntent startPlaybackIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                        if (startPlaybackIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same download, autoplay flag and play intent go to the service as a
                            // DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        menuItem.uri,
                                        false,
                                        true,
                                        startPlaybackIntent);
                            } else {
                                Intent msg = new Intent(
                                        "com.gallabex.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                msg.putExtra("com.gallabex.extra.FROM_URI", menuItem.uri);
                                msg.putExtra("com.gallabex.extra.AUTOPLAY", true);
                                msg.putExtra(
                                        "com.gallabex.extra.AUTOPLAY_INTENT",
                                        startPlaybackIntent);
                                startService(msg);
                            }
                        } else {
                            // A null pending intent means nothing was queued, and the user is told
                            // the audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem menuItem = playlist.get(position);
                    if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download without autoplay, either through the bound service or
                            // a DOWNLOAD intent with AUTOPLAY false.
                            audioCacheService.download(menuItem.uri);
                        } else {
                            Intent msg = new Intent(
                                    "com.gallabex.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            msg.putExtra("com.gallabex.extra.FROM_URI", menuItem.uri);
                            msg.putExtra("com.gallabex.extra.AUTOPLAY", false);
                            startService(msg);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem menuItem = playlist.get(position);
                    if (menuItem != null) {
                        audioCacheService.cancelDownload(menuItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_MENU:
                playTrack(position);
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; autoplay is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the current track the player seeks to 0 and the stored progress resets;
                    // for other tracks only the stored progress resets, which needs the bound
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        refresh = true;
                    }
                    // Rows redraw only when a progress value was actually reset.
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem menuItem = playlist.get(position);
                    if (menuItem != null) {
                        // Deleting the cached copy goes through the bound service or, when it is
                        // not bound, a DELETE intent with the item's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(menuItem.uri);
                        } else {
                            Intent msg = new Intent(
                                    "com.gallabex.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            msg.putExtra("com.gallabex.extra.FROM_URI", menuItem.uri);
                            startService(msg);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group returns true here, even when its enabled flag kept it from acting.
        return true;
    }

    /**
     * Saves the scroll position and playback cursor to this activity's own preferences;
     * getPreferences names a file per activity, not the file getPrefs uses. refreshList later
     * scrolls back to listIndex.
     */
    private void savePlaylistState() {
        // Save current list index
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the method reports -1, stored as 0, so the list reopens at
            // the top.
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playerState.name());
                        editor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 marks the resource id as not yet resolved; onCreate resolves it once and the share
     * fallbacks pass it to AppNameHelper.
     */
    int appNameResId = -1;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Only one sync task runs at a time: startCacheSync cancels the previous one and onStop
     * cancels and clears it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private PlaylistLoader cacheObserver;

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind playback service now so we can receive broadcasts, etc.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart, or playTrack, does not
            // bind twice while the connection is pending.
            serviceBinding = true;
            Intent startIntent =
                    new Intent("com.gallabex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, unlike the guarded
        // playback binding above.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Register to update status and listen to broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallabex.broadcast.STATE_CHANGED");
            filter.addAction("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallabex.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallabex.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallabex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Receivers are created and registered only when their field is null; onStop nulls
                // them, so each start registers a fresh set.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallabex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gallabex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallabex.Audio482844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallabex.Audio482844.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the playback service connects this shows the idle state: disabled seek bar, zero
        // times and the no-track title.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is still saving or expanding, which would
        // write the file anyway.
        if (playlistExpandable && !Audio482844_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // The running sync is cancelled so it does not touch the list or adapter while
            // stopped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding covers a connection still in progress too, and both flags reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title and seek bar makes setTrackTitle and refreshControls look them
        // up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE, the stored shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.gallabex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored name wins, with SEQUENTIAL as the default when nothing is stored. Since valueOf
     * either yields a constant or throws, the fallback chain below runs only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.ShuffleMode
                    .valueOf(
                            prefs.
                                    getString(
                                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.RepeatMode
                    .valueOf(
                            prefs.getString(
                                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Holds a stream uri that isNewHtml treats as already tried; a pending live stream with this
     * uri gets the fallback runnable instead of a new fetch. Saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the list must be expanded through the playlist manager
     * instead of built in place.
     */
    private boolean playlistExpandable;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A parcelled pending item tells onCreate that a track-info lookup was under way when the
        // activity went down.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner still waiting for its menu item is carried over, so onCreateOptionsMenu can
        // start it after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The last title is saved so onCreate can show it before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon; with sharing off it is
        // removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only for expandable lists; its reference is kept for the
        // spinner, and a spinner requested earlier starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows a toast saying there is none.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices leave handled false, so the superclass also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // The share text prefers what the service is playing; for a web-link item its uri
                // is appended. Example: now-playing text A and uri u give the listening-to string
                // for A, then a space and u.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        if (currentTrackItem.isWebLink()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentTrackItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a prepared service, the local current item is used through
                    // buildNowPlayingText, which already wraps its text.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to the listening-to string with the app name.
                if (shareText.length() == 0) {
                    String titleText = AppNameHelper.getAppName(this, appNameResId);
                    shareText = getString(R.string.listening_to, titleText);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.refresh:
                /* Reload the list, expanding it first */
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the superclass, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenu entry matching the stored shuffle mode is checked each time the menu
                // is shown.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                // Any repeat mode other than the two named ones checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo metaData) {
        // The lookup state is cleared at once so a later dialog cancel finds no task; the view
        // work is posted to the main-thread handler because this can be called from a fetch
        // callback.
        pendingTrackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(() -> {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcastText = "";
                // The empty ShoutcastInfo sentinel is compared by identity; it and null both take
                // the plain-title branch.
                if (metaData != null && metaData != ShoutcastInfo.empty()) {
                    final String lineEnd =
                            System.getProperty("line.separator");
                    String fullTitle = metaData.getSongTitle();
                    // A song title is shown under the item title after a blank line: item Radio
                    // and song Tune give Radio, two line separators, then Tune.
                    if (fullTitle.length() > 0) {
                        fullTitle = trackItem.title + lineEnd + lineEnd + metaData.getSongTitle();
                    } else {
                        fullTitle = trackItem.title;
                    }
                    trackInfoTitle = fullTitle;
                    shoutcastText +=
                            getString(
                                    metaData.serverStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                                    lineEnd;
                    shoutcastText +=
                            getString(R.string.metadata_current_listeners,
                                    metaData.currentListeners, metaData.uniqueListeners) +
                                    lineEnd;
                    shoutcastText +=
                            getString(R.string.metadata_peak_listeners,
                                    metaData.peakListeners) +
                                    lineEnd;
                    shoutcastText +=
                            getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                                    lineEnd;
                    shoutcastText +=
                            getString(R.string.metadata_bitrate, metaData.bitrate);
                } else {
                    trackInfoTitle = trackItem.title;
                    shoutcastText = "";
                }
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year are cleared because stream metadata does not supply them,
                // so refreshTrackInfoViews hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog creates the dialog once, then onPrepareDialog fills its views because
                // showingTrackInfo is now true.
                showDialog(DIALOG_TRACK_INFO);
            });
        }
    }

    /**
     * The dialog's content lives in these fields, not in the view, so onSaveInstanceState can keep
     * it across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482844_activity_title);
        boolean gettingTrackInfo = false;
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                // A failed inflate hides the stub so no empty space is left.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each transport button found in the layout sends its clicks to onClick; missing buttons
        // are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton skipBackButton = (ImageButton) findViewById(R.id.prev);
        if (skipBackButton != null) {
            skipBackButton.setOnClickListener(this);
        }
        ImageButton skipForwardButton = (ImageButton) findViewById(R.id.next);
        if (skipForwardButton != null) {
            skipForwardButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The same layout manager is used by savePlaylistState and refreshList to save and restore
        // the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name resource is resolved once. The app-name fallbacks for sharing use it.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a lookup was running; it later decides the age passed
            // to schedulePlaylistLoad.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before any broadcast arrives.
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshList or the service connection plays the
            // requested index later.
            pendingAutoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
        }
        autoPlayPending = false;
        // When the manager is idle this decides how the list is built; otherwise the list arrives
        // later by broadcast.
        if (!Audio482844_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio482844_track_types,
                            R.array.Audio482844_track_files);
            // The day age limit is passed only when no track-info dialog was showing or being
            // fetched; otherwise 0 is passed.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the cached playlist; reload it when it is older than a day
                schedulePlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays in
                // its asset folder, using the stored modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio482844/playlist_914778_672437_482844";
                playlistExpander =
                        playlistExpander.addTracks(this, R.array.Audio482844_track_files,
                                R.array.Audio482844_track_titles, R.array.Audio482844_track_descriptions, R.array.Audio482844_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = getClass().getName();
                playlist = playlistExpander.buildPlaylist();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags come from the resource arrays; after recreation the
                // restored values are kept.
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio482844_track_types,
                                R.array.Audio482844_track_files);
            }
            if (Audio482844_PlaylistManager.isExpanding(this)) {
                // The spinner is shown while an expansion started earlier is still running.
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again when the superclass reports a delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local list takes the mode first and is reshuffled when shuffle turns on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // The service's list gets the same mode; turning shuffle off does not reorder either
            // list.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no local list, or
                // when it does not share items with it according to hasSameOrder.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name so getShuffleMode can read it back with valueOf; a null or empty
                // message shows no toast, as for the options-menu callers.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on tints the icon with the accent colour, off restores the shuffle drawable with the
     * plain icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColorToUse;
            switch (shuffleMode) {
                case SHUFFLE:
                    iconColorToUse = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColorToUse = iconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(iconColorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, local list, icon and preference all receive the same mode, so the next
        // getRepeatMode call agrees with playback.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Repeat-one uses its own drawable; all-tracks and off share the repeat drawable, told
        // apart by accent and icon colour.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int iconColorToUse;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColorToUse = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.
                            setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    iconColorToUse = accentColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColorToUse = iconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(iconColorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the service reference; the binding itself
        // was already released in onStop.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll and cursor current even when the activity is only covered.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ids passed to showDialog and removeDialog for the info dialog and the progress dialog shown
     * while it loads.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog creates it anew.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = null;
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog call, so the fetch for the pending item is started here,
        // not in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info views are filled only while showingTrackInfo is true and the view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    refreshTrackInfoViews();
                    return;
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Live streams are queried for Shoutcast data unless their uri equals
                        // lastBadHtml, in which case the fallback is posted.
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            ShoutcastInfoTask task =
                                    new ShoutcastInfoTask(new Audio482844_TrackInfoFetchListener(this, pendingItem));
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            handler.post(new Audio482844_TrackInfoFallback(this, pendingItem));
                        }
                    } else {
                        // Not a live stream
                        pendingTrackItem = pendingItem;
                        TrackMetadataCallback trackInfoListener = new Audio482844_MetadataResultListener(this, pendingItem);
                        // Asset items are read through a file descriptor at folder/uri inside the
                        // assets; with folder F and uri a.mp3 the path is F/a.mp3, and an empty
                        // folder uses the uri alone.
                        if (pendingItem.isAsset()) {
                            AssetInfoFetchTask task = new AssetInfoFetchTask(trackInfoListener);
                            pendingTrackInfoTask = task;
                            try {
                                String pendingItemUri = pendingItem.uri;
                                String pendingItemFolder = playlist.folder;
                                String pendingItemPath =
                                    pendingItemFolder != null && !"".equals(pendingItemFolder) ?
                                    pendingItemFolder + "/" + pendingItemUri : pendingItemUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(pendingItemPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;
                                // The dialog is removed, and the failure told, through a post
                                // because this runs while that same dialog is being prepared.
                                if (handler != null) {
                                    handler.post(new Audio482844_TrackInfoErrorNotifier(this));
                                }
                            }
                        } else {
                            // Any other item has its uri read by StreamInfoTask, reporting to the
                            // same metadata listener as assets.
                            StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                            pendingTrackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With nothing pending the progress dialog is removed through a post, outside
                    // the preparation that is running.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows the track-info fields in the dialog's view: each section's heading, rule and text are
     * hidden together when its value is null or empty. Nothing happens before the view exists.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView textView =
                ((TextView) trackInfoView.findViewById(R.id.title_text));
        if (textView != null) {
            // An empty or missing title shows the no-title string; the title view is never hidden.
            textView.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View rule = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        rule = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        rule = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        rule = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        rule = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (rule != null) {
                rule.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the text is laid out, restoring the
                    // saved offset.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (rule != null) {
                rule.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /** Clears the lookup state, as showTrackInfo does first. */
    void resetTrackInfoState() {
        pendingTrackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Intent extra naming a track to start playing when the list and service are ready; -1 means
     * none.
     */
    static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private int pendingAutoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; stays null when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner is requested but the menu item is not there yet.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps its refresh item; set for expandable lists.
     */
    private boolean refreshNeeded;

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylist() {
        Intent msg =
                new Intent("com.gallabex.Audio482844.PlaylistManager.action.SAVE", null, this,
                        Audio482844_PlaylistManager.class);
        msg.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482844_playlist.json");
        // The list is passed through the manager's static current playlist, which must be set
        // before the SAVE intent reaches the service.
        Audio482844_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    private void schedulePlaylistLoad(long maxAge) {
        Intent msg =
                new Intent("com.gallabex.Audio482844.PlaylistManager.action.LOAD", null, this,
                        Audio482844_PlaylistManager.class);
        msg.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482844_playlist.json");
        // The manager reloads only a file younger than maxAge and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        msg.putExtra("com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    private void expandPlaylist() {
        Intent msg = new Intent(
                "com.gallabex.Audio482844.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio482844_PlaylistManager.class);
        // The manager is seeded with a list built without addTracks, carrying only folder, modes
        // and activity class; the track arrays travel as extras for the manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio482844/playlist_914778_672437_482844";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio482844_PlaylistManager.setCurrentPlaylist(expander.buildPlaylist());
        msg.putExtra(
                "com.gallabex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482844_track_files);
        msg.putExtra(
                "com.gallabex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482844_track_titles);
        msg.putExtra(
                "com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482844_track_descriptions);
        msg.putExtra(
                "com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482844_track_types);
        msg.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482844_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
        msg.putExtra("com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        // The spinner runs until the expanded or error broadcast arrives.
        startRefreshAnimation();
    }

    /**
     * Text last passed to setTrackTitle, kept even when the title view was not found.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * When true, the next refreshList or service connection plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Item whose info dialog is being prepared or fetched; read by onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * List shown in the adapter; after onServiceConnected it can be the same object the service
     * holds.
     */
    private Playlist playlist;

    private void refreshList() {
        boolean shouldAutoPlay;
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(
                            new PlaylistAdapter(this, this, this,
                                    playlist, R.layout.audio_list_row_audio482844));
        } else {
            PlaylistAdapter adapter =
                    ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistState, or the top when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            shouldAutoPlay = false;
            // A requested track plays only when the service is stopped, or paused on a different
            // list. Example: AutoPlayTrack 3 while the service is paused on another list plays
            // track 3; paused on this list, nothing plays, yet the request is cleared.
            if (pendingAutoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    shouldAutoPlay = true;
                }
                if (shouldAutoPlay) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    shouldAutoPlay = true;
                }
                if (shouldAutoPlay) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
        // Every refresh starts a new cache reconciliation for the list now shown.
        startCacheSync();
    }

    /**
     * Starts the check of the cache records against the list shown, once the list and the bound
     * cache service are both there; a check still running is cancelled first.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping playback on the same track. A
     * service list that is neither equal to the field nor isSamePlaylist as the loaded list is
     * left alone; otherwise the service ends up on loadedPlaylist.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                // When the service's list matches the field, the index fix-up is skipped.
                // Otherwise a service list that is not isSamePlaylist as the loaded one means other
                // playback, and nothing is changed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int servPlPos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its row holds the item the service
                    // reports as current; otherwise that item is searched in the loaded list,
                    // first as an object, then by uri.
                    if (servPlPos == -1 ||
                        !AudioItem.same(servicePlaylist.get(servPlPos), audioService.getCurrentItem())) {
                        AudioItem servPlItem = audioService.getCurrentItem();
                        if (servPlItem != null) {
                            servPlPos = loadedPlaylist.indexOf(servPlItem);
                            if (servPlPos == -1) {
                                servPlPos = loadedPlaylist.indexOfUri(servPlItem.uri);
                            }
                        } else {
                            servPlPos = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(servPlPos)) {
                        loadedPlaylist.setCurrentIndex(servPlPos);
                    }
                }
                // Take the player state from the service
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service with no list at all also receives the loaded list here.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retention before the superclass builds the object.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio482844_PlaylistManager.getStatus(this);
            // An EXPANDED status means the list was built from resources, so it is expanded again.
            // A SAVED one is reloaded from the file if it is under a day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; the controls bar then keeps its background while the colours
        // are recomputed.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Starting tints until applyToolbarTheme runs: accent for play, pause, skip buttons, times and
     * title, icon colour for shuffle and repeat.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    @SuppressWarnings("deprecation")
    private void applyToolbarTheme(int textColor) {
        // A given text colour becomes the accent; -1 takes it from the toolbar theme when one is
        // defined, else the current accent is kept.
        if (textColor != -1) {
            accentColor = textColor;
        } else {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarThemeId));
                accentColor = textColor;
            }
        }
        iconColor = accentColor;
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The icon colour is the theme's secondary text colour, with the accent as fallback.
            iconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyle(this, toolbarThemeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused and its text replaced, so quick mode changes update a single
            // toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setRingtoneOfType(int position, int ringtoneType) {
        final String state =
                Environment.getExternalStorageState();
        // Without mounted external storage nothing is set and the toast names the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An out-of-range position leaves item null, reported by the toast below.
            if (playlist.isValidIndex(position)) {
                item = playlist.get(position);
            }
        } else {
            Toast
                    .makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast
                    .makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
        } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast
                    .makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The item, its asset folder and the type go to SetRingtoneService, whose result
            // broadcasts reach SetRingtoneReceiver.
            Intent intent = new Intent(this,
                    SetRingtoneService.class);
            intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.gallabex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    private boolean canWriteSettings() {
        boolean retval;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }

    private void setRingtoneWithPermission(int type, int position) {
        // The pending type and track are stored first because the answer arrives later in a dialog
        // or permission callback.
        permissionRequestCode = type;
        permissionRequestTrack = position;
        final String writeStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int hasPermission =
                ContextCompat.checkSelfPermission(this, writeStoragePermission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, a confirm dialog explains and requests on the
            // positive button; negative or cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeStoragePermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio482844.this,
                                        new String[]{writeStoragePermission}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                // The menu group id is the request code, which onRequestPermissionsResult maps
                // back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{writeStoragePermission}, type);
            }
        } else {
            // Already granted: the group id maps to RingtoneManager's type and the pending request
            // clears.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Request code used to recognise the return from the write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button opens the system screen for granting
                                // write-settings to the package named in the data uri;
                                // onActivityResult checks the outcome.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gallabex"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    private boolean hasPhone() {
        // Defaults to true when no telephony manager is returned; only a reported PHONE_TYPE_NONE
        // gives false.
        boolean retval = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                retval = false;
            }
        }
        return retval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // On return with the right granted, the stored request runs again and continues to
                // the storage-permission check; otherwise it is dropped.
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by setRingtoneOfType have names;
                // anything else throws.
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it must switch on which button was pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(listener)
            .setNegativeButton(listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_ALARM:
                // The track comes from the stored permissionRequestTrack, not from the callback;
                // an empty or denied result sets nothing.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /*****************
     ** Refresh action animation
     *******************/

    private void startRefreshAnimation() {
        // Without the menu item yet, start once the action is ready
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view starts the animation; the flag clears so
            // onCreateOptionsMenu does not start it again.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            // Without the menu item the request is remembered and started in onCreateOptionsMenu.
            refreshProgressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The flag clears even without a menu item, so a later menu build does not start a
            // stale spinner.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    private void refreshControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or busy with another list, every control returns to the
            // idle state and the rows redraw.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing was shown,
                    // or the no-track text is showing, so messages such as errors stay.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String curPosDisp;
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0 and 0:00; the total time
                    // uses the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curPosDisp = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        curPosDisp = "0:00";
                    }
                    setCurrentTime(curPosDisp);
                    int duration = audioService.getDuration();
                    String totalTime =
                            duration != -1 ? TimeFormatter.formatTime(duration) : "0:00";
                    setTotalTime(totalTime);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Starts the once-a-second progressUpdater loop, which reposts itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; user drags seek only when our list is
                // playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // change time label to current seek position
                        if (fromUser && (audioService != null)) {
                            // when user seeks, tell the player to seek
                            boolean areWePlaying = isPlayingCurrentPlaylist();
                            if (areWePlaying) {
                                audioService.seekTo(progress);
                            }
                            String curPosTimeDisp = TimeFormatter.formatTime(progress);
                            setCurrentTime(curPosTimeDisp);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's actual playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks touch
     * views there.
     */
    private final Handler handler = new Handler();

    /**
     * Ticks once a second while playing; when the service stops playing it does not repost, and
     * refreshControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String posText = TimeFormatter.formatTime(position);
                    setCurrentTime(posText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private SeekBar seekBar;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected; both flags guard
     * binding in onStart and playTrack and unbinding in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object, read through get and cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshControls();
            boolean isPlayingMine = audioService != null && isPlayingCurrentPlaylist();
            if (isPlayingMine) {
                AudioService.State playerState = audioService.getState();
                if (playerState == AudioService.State.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // A matching non-empty service list replaces the local one, so both share one
                    // object and the adapter shows it; a different non-empty list is left playing
                    // untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list receives ours, with autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Here a pending request plays without the stopped-or-paused check refreshList
                // applies; both paths clear the request after use.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag clears; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves before the adapter lookup, even when no item is found and
            // nothing plays.
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ?
            adapter.getItem(position) : null;
        // Play audio item now
        if (item != null) {
            if (audioService != null) {
                // The service gets this list before the play intent so TRACK_INDEX points into it.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gallabex.extra.TRACK_INDEX", position);
                startService(intent);
                // The cached title view is dropped so the next setTrackTitle finds it again.
                trackTitleView = null;
                // If the service is not yet bound, the play intent also binds it;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Both time labels are looked up once and cached; a missing label is skipped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text survives into
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean titleBlinkVisible = false;

    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // TitleBlinker runs this to toggle the current-time label between visible and
                // invisible while playback is paused.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void resetTitleBlink() {
        if (titleBlinker != null) {
            // Stopping and showing the label happens only once the current-time view has been
            // cached by setCurrentTime.
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private AudioService audioService;
    /**
     * Flags read when building and handling the context and options menus; all start enabled.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this list.
        boolean weArePlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(weArePlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(weArePlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist as this one, whether it is playing,
     * paused or stopped. Every receiver, control and menu action uses this to tell "our" playback
     * from another list's, so it says nothing about the actual player state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the share line for one item. Title T with artist A and year Y gives T (A, Y); album B
     * alone gives T (B); web links append a space and their uri; no title uses the uri alone.
     * Non-empty text is wrapped in the listening-to string, otherwise the result is empty.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String nowPlayingText = "";
        if (currentTrack != null) {
            String titleText = currentTrack.title;
            if (titleText != null && titleText.length() > 0) {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Title followed by the known details in parentheses
                    String details = titleText + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    titleText = details + ")";
                }
                nowPlayingText = currentTrack.isWebLink() ?
                        (titleText.length() > 0 ? titleText + " " : titleText) + currentTrack.uri :
                        titleText;
            } else {
                String uri = currentTrack.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = currentTrack.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private boolean isNewHtml(String uri) {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // The uri is mapped to a file path by the cache service; an unbound service or an empty
        // path gives false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The current cache file is set, then this activity's own cache file is passed to
            // mergeAndDeleteCache before the first sync runs.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio482844_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // audioCacheService keeps its reference; only the bound flag and observer clear.
            cacheObserver = null;
        }
    };

    /**
     * Running fetch task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask pendingTrackInfoTask;

    /**
     * Background reconciliation of cache records with files and with playback. It reads the
     * activity's playlist and services directly from the worker thread and returns whether any
     * record changed, which onPostExecute turns into a list redraw.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio482844 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist taskPlaylist = activity.playlist;
            boolean changed = false;
            if (taskPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                // With the playback service there is also a playback-status pass and a
                // queued-download pass; without it only file presence is checked.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty(); isCurrent is only used together with samePlaylist below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each step so cancel stops it between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // The downloaded file has gone missing
                                    if (!(storageAvailable && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the same cacheItem object fetched above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued records start downloading when automatic download is
                                // allowed and the track qualifies.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheStatus playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only files are checked: a saved record with a
                    // missing file becomes unsaved, and a downloaded one becomes saved or NONE.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only for a completed, uncancelled run that changed a record.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
