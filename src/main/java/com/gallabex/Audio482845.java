/*
 * Runs a music player screen. A RecyclerView lists the playlist, the controls send play, pause,
 * skip, seek and mode commands to a bound AudioService, and a bound AudioCacheService tracks
 * downloads. A list is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio482845_PlaylistManager, which replies through local broadcasts.
 * syncServicePlaylist matches a received list to the service, and refreshPlaylistAdapter shows it.
 * AudioServiceReceiver updates the title, seek bar and buttons only while the service plays this
 * screen's list. Services are bound and receivers registered in onStart, and both are released in
 * onStop.
 */
package com.gallabex;

import android.Manifest;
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

public class Audio482845 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Filled from the binder in playerConnection.onServiceConnected and cleared only in onDestroy,
     * so it can stay set after onServiceDisconnected or onStop. Before the first connection it is
     * null, which is why nearly every command path checks it first.
     */
    private AudioService audioService;

    /**
     * Holds -1 until onCreate resolves it through AppNameHelper. It is only used to build the
     * fallback share text from the app name when a track gives no description.
     */
    int appNameResId = -1;

    /**
     * The list shown in the RecyclerView. It stays null until a list is built or loaded, and each
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it. When both describe the same
     * playlist, onServiceConnected swaps in the service's own object, so the screen and the
     * service then work on one shared list.
     */
    private Playlist playlist;

    private static boolean enabledFlag = true;

    /**
     * Created in onCreate and never replaced. Several methods call getAdapter() on it without a
     * null check, so it must exist before any broadcast or service callback arrives.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    /**
     * These are start values only; applyThemeColors overwrites both from the toolbar theme or a
     * swatch accent. The accent tints play, pause, previous, next, the title and both time labels.
     * The secondary colour tints the shuffle and repeat indicators while their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is not found. It goes into
     * the saved state, and comparing it with R.string.no_track tells the code whether a real title
     * is on screen.
     */
    private String statusText;

    /**
     * Looked up again by refreshPlaybackUi and by the Stopped branch of AudioServiceReceiver,
     * because onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Registered on the local broadcast manager in onStart, then unregistered and nulled in
     * onStop. The null test in onStart is what keeps a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still waiting for its callback is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Receives the load, expand, save and error results from Audio482845_PlaylistManager. Like the
     * other receivers, it is registered in onStart and released in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cached title view. playTrackAt sets it to null on purpose: refreshPlaybackUi replaces the
     * title with the service's now-playing text only when this is null, when no status text
     * exists, or when the status is the no-track placeholder.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * At most one of the two is visible at a time, and updatePlayPauseButtons swaps them. Both are
     * cached after the first lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each flag decides whether its entry is added to the track context menu and whether
     * onContextItemSelected acts on it. All start true, and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item in the options menu and always shows it as a toolbar icon. When false,
     * the item is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blinking current-time label. The titleBlinker runnable shows the label when
     * this is true, hides it when false, and flips the flag after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo and onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * True when Playlist.isExpandable says the resource arrays need expanding. It selects the
     * PlaylistManager path in onCreate, keeps the refresh menu item, makes onRestart reload or
     * re-expand, and makes onStop save the list.
     */
    private boolean playlistExpandable;

    private boolean retainedForConfigChange;

    /**
     * One static filter shared by every instance of this activity. isParentReachable asks it,
     * passing "material", whether the parent screen can be reached.
     */
    private static AndromoActivity.DetailFilter parentReachabilityChecker = new AndromoActivity.DetailFilter();

    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenActionReady
     * records that a refresh spinner was asked for before the menu existed, so that
     * onCreateOptionsMenu starts it later. Both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean progressWhenActionReady;
    /**
     * Set only in onCreateOptionsMenu, and only when the refresh action is kept. While it is null,
     * startRefreshProgress defers its request and stopRefreshProgress skips the view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Rotation of the default display, read in onCreate. It stays -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is absent. It
     * is played once, by whichever runs first with both the list and the service present:
     * onServiceConnected or refreshPlaylistAdapter. Both reset it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * When true, the first track is played as soon as both the list and the service are available.
     * onCreate clears it, and both consumers clear it after acting.
     */
    private boolean resumePlaybackPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the three receivers on it and before onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482845_activity_title);

        // The music controls come from a ViewStub. With NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout instead of taking one from the stub. If inflation
        // yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility on every state change. The other buttons are only wired to onClick once and
        // are not kept.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout of itself on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }

        // True when a track info dialog was showing or a lookup was in progress when state was
        // saved. It decides the cache age passed to loadPlaylist below.
        boolean trackInfoActive;
        // Restores every key written by onSaveInstanceState, so a rotation brings back the track
        // info text, its scroll offset, the title text and the refresh menu flags. The keys must
        // stay identical on both sides, including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was still running at save time. A non-null value counts as active
            // track info.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen right away; the service may replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        resumePlaybackPending = false;

        // While the manager is already loading or expanding, no new request is sent here. The
        // running request answers through PlaylistManagerReceiver.
        if (!Audio482845_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482845_track_types,
                    R.array.Audio482845_track_files);
            // An expandable list is loaded from the saved file first. If the manager reports it
            // not loaded, the receiver falls back to expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist is only accepted for a day unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built right here from the four resource arrays and shown at
                // once, with the saved shuffle and repeat modes. No service request or broadcast
                // is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id string for the list it hands to the manager.
                expander.id = "Audio482845/playlist_914778_672437_482845";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio482845_track_files,
                        R.array.Audio482845_track_titles,
                        R.array.Audio482845_track_descriptions,
                        R.array.Audio482845_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.buildPlaylist();
                refreshPlaylistAdapter();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the restored flags stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio482845_track_types, R.array.Audio482845_track_files);
            }
            // While refreshMenuItem is still null, startRefreshProgress only records the request,
            // and onCreateOptionsMenu starts the spinner later.
            if (Audio482845_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no accent override, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no bind is live or waiting, which keeps repeated starts from stacking
        // connections.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent, with player type 0, creates the service if needed. audioService
            // arrives later, in playerConnection.onServiceConnected, not here.
            Intent startIntent = new Intent("com.gallabex.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start and unbound on every stop without a flag, so these two calls must
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering. Each start therefore leaves exactly one registration of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gallabex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gallabex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gallabex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gallabex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gallabex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gallabex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gallabex.Audio482845.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start audioService may still be null, in which case this shows the idle
        // state. onServiceConnected calls it again once the service is bound.
        refreshPlaybackUi();
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. When the
     * service is missing or busy with another playlist, everything is reset to the idle look.
     * Otherwise position and duration are copied from a prepared player, and the one-second
     * updater is started while it plays.
     */
    private void refreshPlaybackUi() {
        // Fetched anew on each call because onStop nulls the field. Without a seek bar in the
        // layout, the whole method does nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // The rows are redrawn against the current service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Position and duration are read only once the player is prepared; before that the
                // bar sits at zero.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing better is on screen.
                    // For example, after an ERROR broadcast sets the title to the error text while
                    // the view is cached, the error text is kept. playTrackAt nulls the view so
                    // that a new track replaces it.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service means no position is known, and it is
                    // shown as 0:00 at the start of the bar.
                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeString;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeString = TimeFormatter.formatTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    // A duration of -1 is shown as 0:00 in the total-time label.
                    int totalTime = audioService.getDuration();
                    String totalTimeString;
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.formatTime(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    // Starts the progressUpdater loop, which posts itself again each second while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set anew on each call. The fromUser test ignores the updater's
                // own setProgress calls, so only a user drag seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag always moves the time label, but the service seeks only when
                            // it is playing this screen's list.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the indicator, persists it,
     * and shows the toast if one is given. The local list is shuffled first. The service's list is
     * then shuffled only when there is no local list or its order differs from the local one, so a
     * list already in that order is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE &&
                        (playlist == null ||
                                !servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Written with commit, which writes synchronously, under "PLAYLIST_MODE". The shuffle
        // button in onClick and onPrepareOptionsMenu read this stored value, not the playlist
        // field, so without the write the button would keep choosing the same mode.
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and the shuffle button passes a message, so only the button shows
        // a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode. The mode goes to the service through its setter,
     * then to the local list and the indicator, then into "REPEAT_MODE" in the store that
     * getSavedRepeatMode and the repeat button read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds the share text for one item. With a title, any album, artist and year follow in
     * brackets, comma-separated and in that order. Title "Song" with only artist "Band" gives
     * "Song (Band)"; adding album "Live" gives "Song (Live, Band)". URL items add the URI after a
     * space. Without a title, the URI alone is used. The result is wrapped in
     * R.string.listening_to; with neither title nor URI it is empty.
     */
    private String describeTrack(AudioItem item) {
        String musicInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The bracket text is built so that commas only separate parts that are present.
                // Example: title "Song", album "Live" and year "1999" with no artist give "Song
                // (Live, 1999)"; a year alone gives "Song (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    musicInfo = title + " (";
                    if (haveAlbum) {
                        musicInfo = musicInfo + album;
                        if (haveArtist) {
                            musicInfo = musicInfo + ", " + artist;
                        }
                        if (haveYear) {
                            musicInfo = musicInfo + ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        musicInfo = musicInfo + artist;
                        if (haveYear) {
                            musicInfo = musicInfo + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        musicInfo = musicInfo + year;
                    }
                    musicInfo = musicInfo + ")";
                }
                else {
                    musicInfo = title;
                }
                // The web link URI is appended only when a title exists. In the no-title branch
                // below, the URI already is the whole text.
                if (item.isWebLink()) {
                    if (musicInfo.length() > 0) {
                        musicInfo = musicInfo + " ";
                    }
                    musicInfo = musicInfo + item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    musicInfo = item.uri;
                }
            }
        }
        return musicInfo.length() > 0 ? getString(R.string.listening_to, musicInfo) : "";
    }

    /**
     * Turns a ringtone type into its display name for messages. Only the ringtone, notification
     * and alarm types are accepted; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                // setTrackAsType is reached only through the group 1 to 3 mapping, which supplies
                // exactly these three types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    /**
     * Hands one track to SetRingtoneService as the given sound type. The checks run in this order:
     * external storage mounted, playlist present, index valid, not a live stream, for a ringtone a
     * phone radio present. Each failure shows its own toast and starts nothing. The outcome comes
     * back through SetRingtoneReceiver.
     */
    private void setTrackAsType(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // isValidIndex guards get. An index that no longer fits the list, for example
                // after a reload shortened it, ends in the could-not-get toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.get(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone needs a phone. Notification and alarm sounds are
                        // allowed on devices without one.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, the list's folder and the type travel as extras. The
                            // service is started, not bound, and this method returns at once.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.gallabex.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.gallabex.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.gallabex.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the service play one track of this list. The local cursor moves first, the whole list
     * is handed to the service with its error count reset, and a play intent carrying the index is
     * started. The item is fetched through the adapter, so with no adapter, or an index the
     * adapter cannot resolve, nothing is sent, although the local cursor has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.gallabex.extra.TRACK_INDEX", trackIndex);

            // Starting the service, not only binding it, lets playback outlive the unbind in
            // onStop.
            startService(serviceIntent);

            // Forces refreshPlaybackUi to take the new track's now-playing text.
            trackTitleView = null;

            // When not yet bound, the play intent also serves for binding, and the UI refresh then
            // comes from onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClicked(int trackIndex) {
        // Negative indexes are dropped before any list or service work.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id of each entry names the action and the item id carries the track index,
        // which lets onContextItemSelected recover both from one MenuItem. Group 6 (track info)
        // needs a non-null item; group 1 (ringtone) also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedAudioItem = playlist.get(trackIndex);
            if (selectedAudioItem != null) {
                menu.setHeaderTitle(selectedAudioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. -1 means the item carries no
        // track, and it goes straight to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            String trackDescription;

            // Groups 1 to 3 first need permission to change system settings. Without it, the
            // settings screen is requested and the action resumes from onActivityResult. The group
            // number doubles as the permission request code.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // The share text comes from describeTrack, and the app name is used when
                        // that text is empty. Example: an item with neither title nor URI shares
                        // the listening-to text built from the app name.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.get(trackIndex);
                            if (selectedAudioItem != null) {
                                trackDescription = describeTrack(selectedAudioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.get(trackIndex);
                        if (selectedAudioItem != null) {
                            selectedAudioItem.type.isLiveStream();
                            // onPrepareDialog reads this field, so it has to be set before
                            // showDialog. onSaveInstanceState also writes it while the lookup is
                            // pending.
                            pendingTrackInfoItem = selectedAudioItem;
                            // The track info lookup is started in onPrepareDialog.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download, then play. A PLAY intent for AudioService carries the track index,
                // player type 0, playlist id, manager prefix, title, and a service PendingIntent
                // that reloads the playlist file. That intent is wrapped in a PendingIntent and
                // handed to the cache service with the download request. Live streams and items
                // that cannot be downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.get(trackIndex);
                        if (selectedAudioItem != null && selectedAudioItem.isDownloadable()
                                && !selectedAudioItem.type.isLiveStream()) {
                            // A fresh request code matters here. Intents that differ only in
                            // extras match an existing PendingIntent, so with flags 0 the older
                            // one, still carrying its old track index, would be returned.
                            int requestCode = IdGenerator.generateId();
                            Playlist currentPlaylist = playlist;
                            String title = selectedAudioItem.title;
                            Intent playIntent = new Intent("com.gallabex.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.gallabex.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.gallabex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.gallabex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio482845_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.gallabex.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio482845_PlaylistManager.createLoadIntent(this,
                                    "Audio482845_playlist.json");
                            playIntent.putExtra("com.gallabex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.generateId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // When the cache service is not bound, the same request goes out
                                // as a DOWNLOAD intent carrying the URI, the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedAudioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.gallabex.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.gallabex.extra.FROM_URI", selectedAudioItem.uri);
                                    cacheIntent.putExtra("com.gallabex.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.gallabex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // A plain download without playback, sent through the bound service or as a
                // DOWNLOAD intent with autoplay false.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.get(trackIndex);
                        if (selectedAudioItem != null && selectedAudioItem.isDownloadable()
                                && !selectedAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedAudioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.gallabex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gallabex.extra.FROM_URI", selectedAudioItem.uri);
                                cacheIntent.putExtra("com.gallabex.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it the choice is dropped and
                // reaches the shared return below.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedAudioItem = playlist.get(trackIndex);
                        if (selectedAudioItem != null) {
                            audioCacheService.cancelDownload(selectedAudioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(trackIndex);

                    return true;
                // Pause, and stop below, act only when the service plays this list and the chosen
                // row is its current track. Any other row is consumed without effect.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // Resets the track's saved progress to zero. For the playing track the player also
                // seeks to 0. For another track only the cache record changes, and only if the
                // cache service is bound. The list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean itemReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            itemReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            itemReset = true;
                        }
                        if (itemReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file, through the bound service or as a DELETE intent
                // carrying the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.get(trackIndex);
                        if (selectedAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedAudioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.gallabex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gallabex.extra.FROM_URI", selectedAudioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every case that breaks lands here and reports the item as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Asks Audio482845_PlaylistManager to expand the tracks named by the four resource arrays in
     * the extras. No tracks are added to the expander here, so the list placed in the manager
     * first carries only this screen's id, the saved modes and the activity class. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gallabex.Audio482845.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482845_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio482845/playlist_914778_672437_482845";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = this.getClass().getName();

        Audio482845_PlaylistManager.setLoadedPlaylist(expander.buildPlaylist());

        intent.putExtra("com.gallabex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482845_track_files);
        intent.putExtra("com.gallabex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482845_track_titles);
        intent.putExtra("com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482845_track_descriptions);
        intent.putExtra("com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482845_track_types);
        intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482845_playlist.json");
        // The manager is asked to save after expanding, under the same file name that loadPlaylist
        // requests.
        intent.putExtra("com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * The list itself passes through the manager's static setLoadedPlaylist, because the intent
     * only names the file. The PLAYLIST_SAVED reply is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gallabex.Audio482845.PlaylistManager.action.SAVE", null,
                this, Audio482845_PlaylistManager.class);
        intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482845_playlist.json");
        Audio482845_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests the saved file with a maximum age in milliseconds. The answer is either
     * PLAYLIST_LOADED, with the list read from getLoadedPlaylist, or PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long playlistMaxAge) {
        Intent intent = new Intent("com.gallabex.Audio482845.PlaylistManager.action.LOAD", null,
                this, Audio482845_PlaylistManager.class);
        intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482845_playlist.json");
        intent.putExtra("com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
        startService(intent);
    }

    /**
     * Shows the current list, restores the scroll position, settles a pending auto-play and then
     * runs the cache check. The adapter is created once, with this activity as click and context
     * menu listener; after that it only receives the new list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio482845);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is the first fully visible row saved by savePlaybackState in this
            // activity's own preferences, or 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when it cannot cut into playback of this list: the service
            // must be stopped, or paused on a different playlist. Example: with the service paused
            // on this same list nothing plays, yet the index is still cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (resumePlaybackPending) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the check runs and the method ends; the flag reset below
                // is not needed on this path.
                startCacheSync();
                return;
            }
            resumePlaybackPending = false;
        }
        startCacheSync();
    }

    /**
     * Starts the check of the cache records against the list shown, once the list and the bound
     * cache service are both there; a check still running is cancelled first.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Hands a newly received list to the service while keeping the playing track marked as
     * current. If the service holds a different playlist, nothing is handed over. The index is
     * kept from the service's list when its item matches what the service plays; otherwise the
     * playing item is searched in the new list, by item, then by URI. Example: service index 3,
     * but the playing item sits at 5 in the new list, gives 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkIntegrity();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.same(
                            servicePlaylist.get(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found stays -1 and is not applied, so the new list
                    // keeps its own cursor.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes on the service's current state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors the playback broadcasts from AudioService onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast, errors included, is ignored while the service is missing or playing
            // another playlist, so another list's playback never changes these controls.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.gallabex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gallabex.extra.STATE");

                // The STATE extra must name an AudioService.State constant; valueOf throws for a
                // missing or unknown name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing already shows the pause button and clears the position, before any
                    // audio is heard.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole UI, which also restarts the one-second position
                    // updater.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;
                    // Paused keeps the position and starts the blinker, which flashes the
                    // current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped clears a real title but leaves the no-track placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gallabex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.gallabex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now_playing_text =
                        intent.getStringExtra("com.gallabex.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. A new text that arrives while the service is
                // stopped and a real title is shown blanks the title instead.
                if (now_playing_text == null || now_playing_text.length() == 0) {
                    now_playing_text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    now_playing_text = "";
                }
                setTrackTitle(now_playing_text);
            }
            else if ("com.gallabex.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.gallabex.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until the next title change.
                String error_text = intent.getStringExtra("com.gallabex.extra.ERROR_MESSAGE");
                if (error_text != null) {
                    setTrackTitle(error_text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no list
                // or plays the list now being replaced, so that playback moves over to the new
                // object below.
                boolean syncPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio482845_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // The loaded list is written straight back to the file, now carrying the
                    // stored modes.
                    savePlaylist();

                    // For a service that had no list or played the replaced one, the new object is
                    // set again and the error count cleared.
                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();

                    // Restarts the blinker for a paused service on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is built by expanding instead.
                expandPlaylist();
            }
            else if ("com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio482845_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshProgress();
            }
            else if ("com.gallabex.Audio482845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.gallabex.Audio482845.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.gallabex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expanding error ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gallabex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * SHUFFLE only recolours the current drawable in the accent. SEQUENTIAL, and any other value,
     * resets the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, while OFF, ALL_TRACKS and unknown values use the plain
     * repeat icon. OFF and unknown values get the secondary colour; the two repeating modes get
     * the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service plays this list;
     * otherwise the play button shows. The views are looked up lazily and stay untouched if
     * absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the playback state,
     * item by item, off the main thread. It returns whether any record changed, and onPostExecute
     * then redraws the list unless the task was cancelled. startCacheSync and onStop cancel it,
     * and the loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read below goes through this reference.
         */
        Audio482845 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (! this.isCancelled() && updated)
            {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache policy flags are read once per run.
                boolean diskCacheEnabled = CachePolicy.isStorageAvailable();
                boolean autoCacheEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another list plays, AudioItem.empty() is compared against the rows
                    // instead of the service's current item.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentStreamItem = playlistIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsPlaying = audioItem.matches(currentStreamItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record loses its saved mark when its file is gone or the
                                // storage is unavailable.
                                if (cacheItem.saved) {
                                    boolean cached = diskCacheEnabled && activity.isCachedOnDisk(uri);
                                    if (! cached) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A finished download not yet marked saved is marked saved
                                    // when its file exists; otherwise its status drops back to
                                    // NONE. Either way the row counts as changed.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean cached = diskCacheEnabled
                                                && activity.isCachedOnDisk(uri);
                                        if (cached) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheStatus.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only with auto download on, and
                                // never for live streams or items that cannot be downloaded.
                                if (autoCacheEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // playing row is set to STOPPED.
                                    if (!playlistIsPlaying || !itemIsPlaying) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service,
                            // and this counts as a change on every run. The list therefore redraws
                            // after each check while something plays or is paused.
                            if (playlistIsPlaying && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the disk checks run, and playback statuses
                    // are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean cached = diskCacheEnabled && activity.isCachedOnDisk(uri);
                                    if (! cached) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean cached = diskCacheEnabled
                                                && activity.isCachedOnDisk(uri);
                                        if (cached) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheStatus.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }
    }

    /**
     * True only for a non-empty key whose cache path, as given by the bound cache service, exists
     * as a file.
     */
    private boolean isCachedOnDisk(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getCachePath(key)).exists();
    }

    /**
     * A live stream whose URI equals lastBadHtml is not queried again. onPrepareDialog then shows
     * its info with ShoutcastInfo.empty().
     */
    private boolean isNewHtml(String uri) {
        return uri != null && (! uri.equals(lastBadHtml));
    }

    /**
     * volatile makes a write from any thread visible to the next read. The value is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Fills the track info fields that refreshTrackInfoViews shows. Album, artist and year are
     * always cleared here, so those sections stay hidden. The empty test compares by reference, so
     * it only recognises the very object that ShoutcastInfo.empty() returns.
     */
    private void setTrackInfoFields(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String title = null;
        String shoutcast = null;

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String streamTitle = shoutcastInfo.getSongTitle();
            // Example: item title "Radio" with song title "Tune" gives "Radio", a blank line, then
            // "Tune", using the platform line separator.
            if (streamTitle.length() > 0) {
                title = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                title = audioItem.title;
            }
            // Any non-zero serverStatus counts as online.
            String currentStatus = getString(shoutcastInfo.serverStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            // The status block has five lines: status, current and unique listeners, peak,
            // maximum, and bitrate.
            shoutcast = currentStatus +
                    lineSeparator + currentListeners +
                    lineSeparator + peakListeners +
                    lineSeparator + maxListeners +
                    lineSeparator + bitrate;
        }
        else {
            title = audioItem.title;
            shoutcast = "";
        }

        trackInfoTitle = title;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a lookup finishes. The task and the pending item are cleared first so nothing
     * restarts the lookup. The progress dialog is then swapped for the info dialog on the main
     * thread, through the handler, opening at the top.
     */
    void showTrackInfo(final AudioItem selectedAudioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(selectedAudioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Copies the service position to the bar and the label, posting itself again every 1000 ms
     * only while the service plays. A pause, stop or end breaks the loop, and refreshPlaybackUi
     * starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. It is started when
     * playback pauses and ended by stopTitleBlink.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(android.view.View.INVISIBLE);
                        }
                        blinkVisible = ! blinkVisible;
                    }
                }
            });

    /**
     * The label is made visible again so that a blink cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Cached lazily. Unlike the seek bar and the title view, this view is not cleared in onStop.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The common guard for the controls and the broadcasts: true only with a service whose list
     * isSamePlaylist as the shown one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Ids of the activity's managed dialogs, created in onCreateDialog and prepared in
     * onPrepareDialog before each show.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Content of the info dialog. It lives in fields so that onSaveInstanceState can save it and
     * the dialog can be rebuilt after recreation; the scroll offset is applied once the view is
     * laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is open; its positive button and its cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * The running lookup. The progress dialog's cancel and onDestroy cancel it, and it is cleared
     * when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    AudioItem pendingTrackInfoItem;

    /**
     * Builds each managed dialog once per id. The info dialog inflates trackInfoView, which
     * refreshTrackInfoViews fills. The progress dialog's cancel stops the lookup and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel does nothing when no task is stored, for example after an asset
                        // lookup failed to start.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every show. For the info dialog it fills the view; for the progress dialog it
     * starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is refilled only while showingTrackInfo holds.
            if (showingTrackInfo && trackInfoView != null) {
                refreshTrackInfoViews();
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without a pending item there is nothing to look up: the progress dialog is
            // removed below and the user is told the info could not be had.
            final AudioItem selectedAudioItem = this.pendingTrackInfoItem;
            if (selectedAudioItem != null) {
                // Live streams report their Shoutcast status; other tracks have their tags read.
                if (selectedAudioItem.type.isLiveStream()) {
                    if (isNewHtml(selectedAudioItem.uri)) {
                        this.pendingTrackInfoItem = selectedAudioItem;
                        ShoutcastInfoTask htmlTask =
                                new ShoutcastInfoTask(new Audio482845_TrackInfoFetchListener(this, selectedAudioItem));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{selectedAudioItem.uri});
                        return;
                    }
                    showTrackInfo(selectedAudioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = selectedAudioItem;
                TrackMetadataCallback callback = new Audio482845_MetadataResultListener(this, selectedAudioItem);
                if (selectedAudioItem.isAsset()) {
                    AssetInfoFetchTask assetTask = new AssetInfoFetchTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        // Assets sit under the list's folder. Example: folder "music" and URI
                        // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                        String assetName = selectedAudioItem.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and a
                        // fallback runnable for this item is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio482845_TrackInfoFallback(this, selectedAudioItem));
                        }
                        return;
                    }
                }
                // Any other item has its metadata read from its URI by a StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{selectedAudioItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio482845_TrackInfoErrorNotifier(this));
            }
        }
    }

    /**
     * Shows the track info fields in the dialog view. Each section (artist, album, year, stream
     * info, description) shows only when its text is non-empty; its heading, divider line and text
     * are shown or hidden together. Nothing happens before the view exists.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // A null or empty title shows R.string.track_has_no_title instead.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is restored only in this branch, when the description
                // section is shown.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Restore the scroll position once the dialog has been laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                return;
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the lookup: no task and no pending item are left, so a recreation does not restart it.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Before VERSION_CODES.M no runtime check exists, so writing is taken as allowed; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Menu group (1 to 3) and track index of a ringtone request, held across the permission
     * dialogs and the settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Called with the menu group and the track index, which land in pendingRequestCode and
     * pendingTrackIndex. After the user agrees, the system write-settings screen opens for this
     * package, and the answer returns to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(
                R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // onActivityResult matches this code when the settings screen
                                // returns.
                                int requestCode = 50;

                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(
                                        Uri.parse("package:com.gallabex"));
                                startActivityForResult(writeIntent, requestCode);
                            }
                            break;
                            // Declining, or any other button, forgets the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets a track as ringtone, notification or alarm once storage writing is allowed. The pending
     * fields are stored first because the permission paths finish elsewhere. When the system asks
     * for a rationale, a confirm dialog comes before the request; otherwise the request goes out
     * at once. The group number is the request code, which onRequestPermissionsResult maps back to
     * a type.
     */
    private void setRingtoneWithPermission(int code, int position) {
        pendingRequestCode = code;
        pendingTrackIndex = position;
        boolean haveStoragePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (! haveStoragePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio482845.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio482845.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else {
            // Menu groups 1 to 3 map to the ringtone, notification and alarm types.
            // onRequestPermissionsResult uses the same mapping.
            switch (code) {
                case 1:
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path; the permission paths clear them in
            // onRequestPermissionsResult or in the dialog handlers.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a message with a positive and a negative button that share one listener, which tells
     * them apart by its which argument, plus a separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener).create().show();
    }

    private View trackInfoView;

    /**
     * On return from the settings screen, a granted permission resumes the stored request through
     * setRingtoneWithPermission, which goes on to the storage permission check. A refusal drops
     * the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * An empty result array, which the system gives for an interrupted request, counts as a
     * refusal. The pending fields are cleared after every code, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Unknown
     * modes fall back to shuffle on and repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId = R.id.shuffle_mode_on;
                switch (getSavedShuffleMode()) {
                    case SEQUENTIAL:
                        shuffleItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        shuffleItemId = R.id.shuffle_mode_on;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(shuffleItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Releases what onStart set up, in a fixed order. An expandable list is saved unless the
     * manager is already saving or expanding. Then the cache check is cancelled, both services
     * unbound, the receivers unregistered, the cached views dropped and the spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio482845_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only bindRequested is set releases a bind whose callback never came.
        if (serviceBound || bindRequested) {
            unbindService(this.playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unconditional, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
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

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and the playback state are stored on every pause, ahead of onStop.
        savePlaybackState();

        retainedForConfigChange = false;
    }

    /**
     * Stores the first fully visible row (0 when none is), the list's player state name and its
     * current index in this activity's own preferences. refreshPlaylistAdapter scrolls back to
     * "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482845_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.matches(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A delayed ad load also refills this screen's content ad slot.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A status of EXPANDED triggers a fresh
        // expansion. SAVED reloads the file, accepting it only if at most a day old.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio482845_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies R.layout.audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // Stops any lookup still running; the pending item and the service reference are then
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the shown list to the service and then starts its current index, or
                // index 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                            Audio482845.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    actionIntent.putExtra("com.gallabex.extra.TRACK_INDEX", trackIndex);
                    actionIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null,
                            Audio482845.this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            Audio482845.this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list. Otherwise only the
                // local cursor moves and the rows redraw; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio482845.this, audioService.getClass());
                    startService(actionIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio482845.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getSkipAction(), null,
                            Audio482845.this, audioService.getClass());
                    startService(actionIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio482845.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode, not from the list's field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back. A pending lookup item is written only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows. Otherwise the key is
        // left out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is remembered so that
     * startRefreshProgress and stopRefreshProgress can expand and collapse its action view, and a
     * spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean okay = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String descriptionString = "";

                // With a prepared player, the text comes from its now-playing title, skipping the
                // placeholder, plus the URI for web links. Example: title "Tune" on a web link
                // shares the listening-to text built from "Tune", a space, then the URI.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        descriptionString = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (descriptionString.length() > 0) {
                            descriptionString = descriptionString + " ";
                        }
                        descriptionString = descriptionString + currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    // Otherwise describeTrack describes the shown list's current item, when the
                    // list has one.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem trackAudioItem = playlist.getCurrentItem();
                        descriptionString = describeTrack(trackAudioItem);
                    }
                }

                // When nothing was found, the app name is shared instead.
                if (descriptionString.length() == 0) {
                    descriptionString = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, descriptionString);

                startActivity(shareIntent);
            }
            break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            Audio482845.this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            case R.id.repeat_mode_off:
                // The repeat entries need a list; without one, the item is passed on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    okay = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    okay = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    okay = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // okay stays false here, so after the mode is set the item is still passed on to
                // super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                okay = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                okay = false;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistAdapter can return to
                // it once the expanded list arrives.
                savePlaybackState();

                expandPlaylist();

                break;
            default:
                okay = false;
                break;
        }
        if (okay) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            // Start the progress once the refresh action exists.
            progressWhenActionReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a spinner asked for before the menu existed does not start
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * Reuses one Toast, so quick toggles replace its text instead of queuing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0)
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws for a stored name that is not a
     * RepeatMode constant. The fallback through the list, the service and OFF applies only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * "PLAYLIST_MODE" holds the shuffle mode and defaults to SEQUENTIAL. The valueOf rule and the
     * fallback chain are the same as in getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            String playlistModeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Named private store for the two modes. The scroll index and the player state go to
     * getPreferences instead, which is a separate file for this activity.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.gallabex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the service from the binder's serviceReference and then reconciles the lists. A
     * non-empty service list of the same playlist replaces the local one, so both share one
     * object. An empty or absent service list receives the local one. A non-empty list of another
     * playlist is left alone. A pending auto-play or resume follows, and the mode indicators are
     * refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with size 0 is treated like no list at all.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike in refreshPlaylistAdapter, the auto-play index plays here whatever state
                // the service is in.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePlaybackPending = false;
                } else
                if (resumePlaybackPending) {
                    playTrackAt(0);
                    resumePlaybackPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * An override of -1, which as a colour is opaque white, is read as no override. The accent
     * then comes from the toolbar theme's text colour when that theme resolves. The secondary
     * colour starts as the accent and is replaced by the theme's secondary text colour, with the
     * accent passed along.
     */
    private void applyThemeColors(int overrideAccentColor) {
        boolean changingAccentColor = overrideAccentColor != -1;
        if (changingAccentColor) {
            accentColor = overrideAccentColor;
        }
        else {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                overrideAccentColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
                accentColor = overrideAccentColor;
            }
        }
        secondaryColor = accentColor;

        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyle(this, toolbarTheme), accentColor);
        }

        // Tints every control. Shuffle and repeat get the secondary colour here, and
        // updateShuffleIndicator or updateRepeatIndicator may recolour them later.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    private int toolbarColor;

    /**
     * A toolbar colour of -1 leaves the controls' background alone. The accent is applied in every
     * case through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarAccent) {
        boolean changingToolbarcolor = toolbarColor != -1;
        if (changingToolbarcolor) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarAccent);
    }

    /**
     * Replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in cacheConnection.onServiceConnected and null before that, which is why startCacheSync
     * and the cache menu actions check it.
     */
    private AudioCacheService audioCacheService;

    /**
     * The running cache check. startCacheSync cancels it before starting a new one, and onStop
     * cancels it too.
     */
    private CacheSyncTask cacheTask;

    private PlaylistLoader cacheStatusListener;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * statusText is set before the view lookup, so the text survives into the saved state even
     * when the view is absent.
     */
    private void setTrackTitle(String now_playing_text) {
        statusText = now_playing_text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(now_playing_text);
        }
    }

    private boolean cacheBound;

    /**
     * On connect, the cache service switches to "audio_cache.dat" and merges
     * "Audio482845_cache.dat" into it, in that order, before the cache check runs against the
     * shown list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio482845_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the listener are reset; audioCacheService keeps its reference.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };
}
