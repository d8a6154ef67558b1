/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, skip and stop requests to a bound AudioService
 * as Intents passed to startService. Playlist.isExpandable picks the route for the list: either it
 * is built inline from resource arrays, or Audio482856_PlaylistManager is sent LOAD, EXPAND and
 * SAVE Intents, and PlaylistManagerReceiver takes the result from getLastPlaylist when the
 * matching local broadcast arrives. onStart binds the player and cache services and registers
 * three local receivers, and onStop undoes all of it, so service work first checks audioService or
 * audioCacheService for null. AudioServiceReceiver keeps the seek bar, times, title and buttons in
 * step with the player, and CacheSyncTask reconciles the cache service's per-track records with
 * files on disk and the player state.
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

import com.gallabex.Playlist.AdvanceType;
import com.gallabex.Playlist.ExpandMode;
import com.gallabex.Playlist.RepeatMode;
import com.gallabex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio482856 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Label resource id for the app; -1 means it has not been looked up yet. onCreate fills it
     * from AppNameHelper, and both share paths use it to name the app when no track text can be
     * built.
     */
    int appNameResId = -1;
    /**
     * Last toolbar color delivered by onToolbarSwatchReady; a swatch color of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and several paths compare it with the no_track string so that a
     * placeholder gets replaced but a real title is not blanked.
     */
    private String statusText;
    /**
     * Root of the track-info dialog's content, inflated in onCreateDialog for id 2.
     * refreshTrackInfoViews and the scroll capture in onSaveInstanceState do nothing while it is
     * null.
     */
    private View trackInfoView;
    /**
     * Action code waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 for none.
     * It is set together with pendingTrackIndex, and both go back to -1 when the request is
     * declined, cancelled or carried out; neither is written to the saved instance state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playlist shown by the list and handed to the player. A load or expand replaces it with the
     * manager's result, and onServiceConnected swaps in the service's own instance when both are
     * the same playlist; after that, cursor and mode changes are seen by both sides.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by updatePlaybackUi and dropped in onStop; progressUpdater and the position
     * broadcast skip their work while it is null.
     */
    private SeekBar seekBar;
    private static boolean flagEnabled = true;
    /**
     * Static, so every instance shares one filter; isParentReachable asks it whether this activity
     * matches the "material" key.
     */
    private static AndromoActivity.DetailFilter parentChecker = new AndromoActivity.DetailFilter();
    /**
     * True when Playlist.isExpandable says the track arrays must go through
     * Audio482856_PlaylistManager. It chooses between building the list inline in onCreate and the
     * broadcast-driven load, expand and save cycle; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started as soon as playlist and service are both ready;
     * refreshTrackList and onServiceConnected clear it after that attempt. onCreate starts it
     * false.
     */
    private boolean playFirstTrackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Refresh action from the inflated menu. It is null when refreshNeeded caused the item to be
     * removed or the menu is not built yet, and the spinner helpers check it before using it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the menu. Only the expandable-playlist paths set it, so a list
     * built straight from resources shows no refresh item.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is up; its button and its cancel clear it. After
     * recreation, onCreate uses it to load the saved playlist with a max age of 0 instead of one
     * day.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each of these three receivers is created and registered in onStart only when its field is
     * null, then unregistered and nulled in onStop, so at most one of each is registered at a
     * time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache check in flight. startCacheSync cancels an older one before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reused by showToast so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Initial tint for the player controls. applyThemeColors, first called from onCreate, replaces
     * it from the toolbar theme or from a swatch's contrasting color.
     */
    private int textColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators in their inactive state. applyThemeColors sets it
     * to the toolbar theme's secondary text color, with textColor as the fallback.
     */
    private int iconColor = -536870913;
    /**
     * Set by playerConnection on connect, and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when cacheConnection connects, and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * Set whenever bindService is called for the player. onStop unbinds if this flag or
     * serviceBound is set, so a bind that has not connected yet is still released, and onStart
     * skips a second bind while it is set.
     */
    private boolean bindRequested = false;
    /**
     * Player service, non-null only after playerConnection connects; onDestroy clears it, but a
     * disconnect does not. Each control path tests it first, and when it is null it either does
     * nothing or falls back to an Intent.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection. While it is null, download and delete fall back to
     * startService Intents; cancelling a download and resetting progress need it bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * These four flags gate both the context-menu entries and the handlers behind them. All start
     * true, and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar; when false, it is removed from the menu.
     */
    private boolean shareActionShown = true;
    // Blinks the current time while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible, which produces
            // the paused blink. Runs before that view has been looked up do nothing.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Visibility that the next blink step applies; it is flipped after each step.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that constructed it.
     * showTrackInfo and the error paths of onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, taken in onCreate; it stays -1 when there is no default
     * display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack Intent extra, or -1. Whichever of refreshTrackList and
     * onServiceConnected first finds both the playlist and the service present consumes it and
     * resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Scroll offset of the info dialog's text. It is captured on save while the dialog shows and
     * reapplied when a description is displayed.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, kept in fields so that onSaveInstanceState can carry them
     * through recreation and onPrepareDialog can refill a recreated view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null it is parcelled on save, and
     * onCreate treats its return as a lookup still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose metadata page fetch last failed. A live stream with this URL skips the fetch and
     * shows empty Shoutcast info. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared DetailFilter with the "material" key.
        return parentChecker.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty override, so the base class's handling of onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the click listener and restores saved state. It then gets a
     * playlist by one of three routes: a load already running in the manager, a load or expand
     * started through the manager, or a list built inline from resource arrays. Services are bound
     * in onStart, not here, so playback work waits for playerConnection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482856_activity_title);
        // The stub is swapped for the music_controls layout; with NO_ID, the inflated root keeps
        // the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                // Something went wrong trying to load the music controls, so ignore the stub
                musicControls.setVisibility(View.GONE);
            }
        }
        // Wire ImageView buttons to the actions
        if (playButton == null) {
            // Only play and pause are cached in fields, because updatePlayPauseButtons toggles
            // them; the other controls only need their listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton nextTrack = (ImageButton) findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setOnClickListener(this);
        }
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }
        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // skips that relayout.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // A value of -1 means it is not set yet, so the app's label resource is looked up.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        // Becomes true when a parcelled track shows that a lookup was under way, and this changes
        // the load age below.
        boolean gettingTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState; absent keys read
        // as null, false or 0.
        if (savedInstanceState != null) {
            // Restore saved instance info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // If an audio item was parcelled for us to use, its track info was being retrieved
            // before the activity was recreated
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            // Restore track info texts (if any) - we'll restore them to a dialog when prepared
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Passing the restored text back through setTrackTitle shows it before the player
            // connects and keeps statusText in step with the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore progress indicator state and also refresh action state
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restore playlist expandable/expanded state
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a track to start once the playlist and the service are both ready;
        // it is -1 when absent.
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Reset on every create; nothing on this path sets it.
        playFirstTrackPending = false;
        // When the manager is not already loading, the list is either loaded through it or built
        // inline here. When it is loading, only the flags and the spinner are set, and
        // PlaylistManagerReceiver picks the list up from the broadcast.
        if (!Audio482856_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482856_track_types,
                    R.array.Audio482856_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The manager normally gets a max age of DateUtils.DAY_IN_MILLIS (86,400,000 ms),
                // but 0 when the activity came back with the info dialog showing or a lookup under
                // way. For example, rotating while the info dialog is open passes 0.
                loadPlaylist(!(showingTrackInfo || gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable lists are built synchronously from the four track arrays, using
                // the saved shuffle and repeat modes. The folder set here is later put in front of
                // asset names when an asset's info is read.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio482856/playlist_914778_672437_482856";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio482856_track_files,
                        R.array.Audio482856_track_titles,
                        R.array.Audio482856_track_descriptions,
                        R.array.Audio482856_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                // Records this activity's class name on the playlist.
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.buildPlaylist();
                // Creates the adapter and restores the scroll position. The cache check and
                // auto-play both need bound services, so here they wait for the connections.
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the flags it
            // saved.
            if (savedInstanceState == null) {
                // Check if there are any changes to the resources
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio482856_track_types, R.array.Audio482856_track_files);
            }
            // An expand that is already running gets the spinner, which PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast stops.
            if (Audio482856_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);  // music streaming comes from the media stream
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Getting the rotation of the default display
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's colors; onToolbarSwatchReady repeats this later with a
        // swatch's contrasting color.
        applyThemeColors(-1);
    }

    /**
     * On return from the stopped state with an expandable list, a manager status of EXPANDED
     * starts a new expand and returns, while SAVED loads the saved file with a one-day age
     * allowance. Any other status leaves the list alone, and non-expandable lists do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio482856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Only calls the base class; all restoring happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes everything that onCreate reads back. The track-info texts are written even when no
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (pendingTrackInfoItem != null) {
            // We made an attempt to retrieve track metadata - save it for restoration if/when
            // the activity gets recreated in onCreate()
            saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise no
        // TrackInfoScrollY key is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        saveState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        saveState.putBoolean("NeedRefreshAction", refreshNeeded);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveState.putString("StatusText", statusText);
    }

    /**
     * Dialog id 2 is the track-info dialog and id 3 the progress dialog. Preparing id 3 starts the
     * fetch for pendingTrackInfoItem: a Shoutcast page fetch for live streams, an asset read for
     * packaged tracks, and a stream read otherwise. Each task is kept in trackInfoTask so that it
     * can be cancelled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Track info
            case 2:
                // Refills the view from the fields, which also covers a dialog restored after
                // recreation.
                if (showingTrackInfo && trackInfoView != null) {
                    refreshTrackInfoViews();
                }
                break;
            // Getting track info
            case 3:
                AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Live streams only get the html metadata page fetched
                        boolean getPage = isDifferentFromLastBad(trackItem.uri);
                        // A null URL makes isDifferentFromLastBad return false, so that track goes
                        // straight to the empty-info branch.
                        if (getPage) {
                            pendingTrackInfoItem = trackItem;
                            // The callback is built around this activity and the item, and the
                            // task runs the fetch with the stream's URL.
                            HtmlHelperCallback callback = new HtmlHelperCallback(this, trackItem);
                            ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{trackItem.uri});
                        } else {
                            // Last metadata html fetch failed for this URL, so show the track without it
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other tracks get their stream information read
                        pendingTrackInfoItem = trackItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, trackItem);
                        // The asset is opened here on the calling thread, and its descriptor is
                        // handed to the task.
                        if (trackItem.isAsset()) {
                            AssetInfoFetchTask assetTask = new AssetInfoFetchTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // A non-empty playlist folder is put in front of the name: track
                                // "intro.mp3" with folder
                                // "Audio482856/playlist_914778_672437_482856" opens
                                // "Audio482856/playlist_914778_672437_482856/intro.mp3". A null or
                                // empty folder leaves the name as it is.
                                String assetName = trackItem.uri;
                                String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)){
                                    assetName = folder + "/" + assetName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            // Any other track has its stream read from its URI by a
                            // StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
            else if (handler != null) {
                // With nothing to look up, a NoTrackRunnable is posted instead.
                handler.post(new NoTrackRunnable(this));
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
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
            // A null or empty title shows the track_has_no_title string rather than a blank line.
            tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section below follows the same rule: heading, rule line and text are shown together
        // for a non-empty value and all set to GONE otherwise. As a result, the empty artist,
        // album and year that showTrackInfo sets hide those sections.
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
            // Do not even show the (empty) artist heading/text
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
            // Do not even show the (empty) album heading/text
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
            // Do not even show the (empty) year heading/text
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
            // Do not even show the (empty) shoutcast heading/text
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
                // Post the scroll so it happens after the view updates
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Only the description branch reapplies trackInfoScrollY, so a saved offset is
                // restored only when there is a description.
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            // Do not even show the (empty) description heading/text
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

    /** Clears the lookup state, as showTrackInfo does first. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track-info dialog opens at its top, as showTrackInfo sets it. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds share text for one item. With a title, any non-empty artist, album and genre follow
     * in parentheses, comma-separated and in that order, and web links then get a space and their
     * URI; for example, title "Song", artist "A", genre "Rock" and no album give "Song (A, Rock)".
     * Without a title, only the URI is used. A non-empty result is wrapped in the listening_to
     * string. A null item, or one with neither title nor URI, gives "", which callers take as the
     * cue to name the app instead.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        String trackInfoText = "";
        if (nowPlaying != null) {
            String title = nowPlaying.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                trackInfoText = title;
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String genre = nowPlaying.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre) {
                    trackInfoText += " (";
                    if (hasArtist) {
                        trackInfoText += artist;
                        if (hasAlbum) {
                            trackInfoText += ", " + album;
                        }
                        if (hasGenre) {
                            trackInfoText += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        trackInfoText += album;
                        if (hasGenre) {
                            trackInfoText += ", " + genre;
                        }
                    } else if (hasGenre) {
                        trackInfoText += genre;
                    }
                    trackInfoText += ")";
                }
                if (nowPlaying.isWebLink()) {
                    if (trackInfoText.length() > 0) {
                        trackInfoText += " ";
                    }
                    trackInfoText += nowPlaying.uri;
                }
            } else {
                // Without a title, only the URL is used. With neither, the result is empty.
                String url = nowPlaying.uri;
                if (url != null && url.length() > 0) {
                    trackInfoText = nowPlaying.uri;
                }
            }
        }
        if (trackInfoText.length() > 0) {
            trackInfoText = getString(R.string.listening_to, trackInfoText);
        }
        return trackInfoText;
    }

    /**
     * Inflates the menu, then pins or removes the share item and keeps or removes the refresh item
     * according to the flags. Removed items are absent from the menu entirely rather than hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Stop the share item from appearing at all
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured here so startRefreshAnimation can reach it; a spinner that
        // was requested before the item existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // If during a refresh, start the animation now the item exists
                startRefreshAnimation();
            }
        } else {
            // Stop the action item from appearing at all
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same container once the base class's delayed
        // load fires.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A fetch that is still running is cancelled and the lookup state dropped, and the service
     * reference is cleared.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control bar. Play and pause go only to the bound service. Previous and next go
     * to the service when it holds this playlist and otherwise move the local cursor. Shuffle and
     * repeat step through their modes, starting from the saved preference.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the whole playlist to the service, clears its error count and starts
                // the current index, or 0 when there is no playlist. Nothing happens before the
                // service is bound.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.gallabex.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // When the service holds this playlist, it moves itself; otherwise only the local
                // cursor moves, and the list redraws to show the new current row.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The saved preference, not the playlist field, decides the current mode:
                // SEQUENTIAL goes to SHUFFLE and anything else goes back to SEQUENTIAL, with a
                // toast naming the new state.
                case R.id.indicator_shuffle:
                    ShuffleMode currentShuffleMode = getSavedShuffleMode();
                    if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                case R.id.indicator_repeat:
                    RepeatMode currentRepeatMode = getSavedRepeatMode();
                    switch (currentRepeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Saves the list position and the playback cursor on every pause, so refreshTrackList can
     * scroll back after the list is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown. Repeat
     * starts from repeat_mode_off, so OFF and any unlisted mode check that entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode currentShuffleMode = getSavedShuffleMode();
                MenuItem subItem = submenu.findItem(currentShuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode currentRepeatMode = getSavedRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services, registers the three receivers and refreshes the
     * controls. On a first start no service is bound yet, so the controls show the idle state
     * until onServiceConnected redraws them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service
        if (!serviceBound && !bindRequested) {
            // Both flags are tested so that a bind already requested, but not yet connected, is
            // not requested twice.
            bindRequested = true;
            // The bind Intent carries the START action and player type 0.
            Intent intent = new Intent("com.gallabex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and onStop unbinds it on every stop, which
        // keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallabex.broadcast.STATE_CHANGED");
            filter.addAction("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallabex.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallabex.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallabex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Set up the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallabex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gallabex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Set up the playlist load/expand receiver so that we know when either finished
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallabex.Audio482856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Ensure play/stop/pause/next/prev etc. UI is showing correct state
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache check,
     * unbinds both services, unregisters the receivers and stops the spinner. audioService keeps
     * its value here; only onDestroy clears it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio482856_PlaylistManager.isSaving(this)) {
                // Dump the current playlist out to disk to preserve its state
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drop the cached title view and seek bar
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshSpinning, so a restarted activity does not resume the spinner on
        // its own.
        stopRefreshAnimation();
    }

    /**
     * The group id picks the action and the item id carries the track position, as
     * onCreateItemContextMenu builds them. Handled groups return true; an unknown group or a
     * position of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Set as ringtone
                case 1:
                    // Ringtone, notification and alarm all need WRITE_SETTINGS first. Without it,
                    // the user is sent to the system screen and the request resumes in
                    // onActivityResult with code 50; with it, the storage check runs now.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                // Set as notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                // Set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Share
                case 4:
                    // Shares the row's text from buildNowPlayingText, or the listening_to line
                    // with the app name when that text is empty.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.get(position);
                            if (audioItem != null) {
                                // Share the name and URI
                                String trackInfoText = buildNowPlayingText(audioItem);
                                if (trackInfoText.length() == 0) {
                                    trackInfoText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info
                case 6:
                    // Stores the row as pending and shows the progress dialog; onPrepareDialog
                    // then starts the matching fetch.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.get(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download, then play
                case 11:
                    // Download and play, for downloadable tracks that are not live streams. A
                    // PendingIntent that plays this position through AudioService goes to the
                    // cache service's startDownload, or into a DOWNLOAD Intent while that service
                    // is unbound. The play Intent also carries the playlist id, the manager's
                    // action prefix, the title when present, and a PendingIntent that loads the
                    // saved playlist file.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.get(position);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            // A PendingIntent whose Intent differs from an existing one only in
                            // extras is reused when the request code also matches, so a fresh code
                            // from IdGenerator gives each PendingIntent its own extras.
                            int requestCode = IdGenerator.generateId();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.gallabex.audio.action.PLAY", null, this,
                                AudioService.class);
                            playIntent.putExtra("com.gallabex.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.gallabex.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.gallabex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482856_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.gallabex.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio482856_PlaylistManager
                                .createLoadIntent(this, "Audio482856_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.generateId(),
                                loadIntent,
                                0);
                            playIntent.putExtra("com.gallabex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // The service hasn't bound yet, so fire off a request to it
                                    Intent download = new Intent("com.gallabex.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.gallabex.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.gallabex.extra.AUTOPLAY", true);
                                    download.putExtra("com.gallabex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(download);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only
                case 12:
                    // Download only: the same eligibility as above, with AUTOPLAY false on the
                    // fallback Intent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.get(position);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent download = new Intent("com.gallabex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.gallabex.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.gallabex.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;

                // Cancel the download
                case 13:
                    // Cancelling needs the bound cache service; this case has no Intent fallback.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.get(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play
                case 14:
                case 15:
                    // Both play groups start the row through playTrack.
                    playTrack(position);
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track. Auto-play is turned off and the error count cleared
                    // first.
                    if (audioService != null && this.playlist != null) {
                        boolean playlistsMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistsMatch && this.playlist.isCurrent(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && this.playlist != null) {
                        boolean playlistsMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistsMatch && this.playlist.isCurrent(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart from the beginning
                case 18:
                    // Restart: for the current track of this playlist, the service seeks to 0 and
                    // the cached progress is zeroed; for any other row, only the cache service's
                    // stored progress is zeroed. The list redraws only when something was changed.
                    if (audioService != null && this.playlist != null) {
                        boolean updated = false;
                        boolean playlistsMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistsMatch && this.playlist.isCurrent(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete
                case 19:
                    // Deletes the row's cached file, either directly or through a DELETE Intent
                    // while the cache service is unbound.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.get(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent delete = new Intent("com.gallabex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.gallabex.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * done marks items handled here, and anything left false also goes to the base class. The
     * shuffle entries do not set it, so the base class receives them too, and the repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.refresh:
                // Save the list position to preferences; it is used to scroll the list
                // back when the track list is refreshed.
                savePlaybackState();
                // The expand rebuilds the list from the resource arrays, and the PLAYLIST_EXPANDED
                // broadcast installs the result.
                expandPlaylist();
                done = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            // When the service is prepared, the share text comes from it: its title unless that is
            // the no_track placeholder, followed by the URI for web links. Otherwise the
            // playlist's current item goes through buildNowPlayingText, and an empty result falls
            // back to the app name.
            case R.id.share:
                String trackInfoText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getCurrentTitle();
                    boolean hasTitle = title != null && title.length() > 0;
                    if (hasTitle &&
                        !title.equals(getString(R.string.no_track))) {
                        trackInfoText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (trackInfoText.length() > 0) {
                            trackInfoText += " ";
                        }
                        trackInfoText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    trackInfoText = buildNowPlayingText(nowPlaying);
                }
                if (trackInfoText.length() == 0) {
                    trackInfoText = getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                startActivity(shareIntent);
                done = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Stop reaches the service only when it is bound, yet the item is reported as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Id 3 is the indeterminate progress dialog for a lookup; id 2 is the track-info dialog, whose
     * view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Getting track info
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running fetch, drops the pending item
                // and removes the dialog, so the next showDialog(3) builds a fresh one. With no
                // task running, the cancel does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog supplies the container; the reference
                // is kept so refreshTrackInfoViews and onSaveInstanceState can find the child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // later save does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Receives a fetch result, or ShoutcastInfo.empty() when there is none. The lookup state is
     * cleared at once; the rest runs on the handler, which removes the progress dialog, fills the
     * dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast;
                    // The empty instance is recognised by identity. Real info puts the stream's
                    // song title under the track title after two line separators (for "Radio" and
                    // "Song": "Radio", a blank line, then "Song"), and builds status, listener,
                    // peak, maximum and bitrate lines. serverStatus 0 reads as offline, and any
                    // other value as online.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
                            (item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()) :
                            item.title;
                        shoutcast = getString(
                            shoutcastInfo.serverStatus == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        shoutcast += lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so refreshTrackInfoViews hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public void onItemClicked(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Builds the row menu with the group as the action and the position as the item id. Track info
     * needs a non-null item, and the ringtone entry also needs telephony; an invalid position or a
     * missing playlist adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
     * If the setting is now granted, the pending action goes on to the storage check; if not, it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // pendingPermissionRequest holds the action code (1 ringtone, 2 notification, 3
                // alarm). pendingTrackIndex holds the track index, as stored by
                // checkStoragePermissionAndSet.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the action and track, then checks storage permission. Without it, the system request
     * is made either directly or after a rationale dialog, with the action code as the request
     * code, and onRequestPermissionsResult carries on from there. With it, the ringtone set starts
     * now and the pending pair is cleared.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds the action code when the
                                // positive button is pressed, so the result arrives under 1, 2 or
                                // 3.
                                ActivityCompat.requestPermissions(Audio482856.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code starts
            // nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the action and track, then asks the user to confirm before opening the system
     * write-settings screen for this package. Declining or cancelling drops the pending pair;
     * accepting waits for onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, send them to the settings screen.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on the settings screen, and
                        // 50 is the code onActivityResult checks.
                        intent.setData(Uri.parse("package:com.gallabex"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the action codes passed to requestPermissions, and they
        // match the context-menu group ids.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared after every result, granted or not, including codes passed to the
        // base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves the local cursor even without a service, then looks the item up through the adapter.
     * Only when that item exists and the service is bound is the playlist handed over and a play
     * Intent started. Nulling trackTitleView makes updatePlaybackUi take the title from the
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Hand our playlist to the service and start the selected track
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.gallabex.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // If the service has not connected yet, the same play Intent is also used to bind;
            // otherwise the controls are refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for the error toasts; any other type throws
     * IllegalArgumentException. Callers in this class pass only the three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to rebuild the list from the four track arrays and then save it to
     * Audio482856_playlist.json. A playlist holding only the folder, the modes and the activity
     * class is parked with setLastPlaylist before the service starts. The result arrives as
     * PLAYLIST_EXPANDED, which installs it and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gallabex.Audio482856.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482856_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio482856/playlist_914778_672437_482856";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio482856_PlaylistManager.setLastPlaylist(expander.buildPlaylist());
        intent.putExtra("com.gallabex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482856_track_files);
        intent.putExtra("com.gallabex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482856_track_titles);
        intent.putExtra("com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482856_track_descriptions);
        intent.putExtra("com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482856_track_types);
        intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482856_playlist.json");
        intent.putExtra("com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the saved listIndex (0 by default). It handles pending auto-play when the service is
     * bound and starts the cache check. It does nothing before the RecyclerView exists.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio482856);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play a requested track (or the first one) once the playlist is ready
        if (playlist != null && audioService != null) {
            // A pending track plays only when the service is preparing, or paused on a different
            // playlist, so a track from this list that is already running is not restarted. For
            // example, AutoPlayTrack 2 with the service paused on another list plays track 2. The
            // pending index is cleared whether or not it played.
            if (pendingAutoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (playFirstTrackPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With neither flag set, only the cache check runs, and the flag reset below is
                // skipped.
                startCacheSync();
                return;
            }
            playFirstTrackPending = false;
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
            // The activity reference is set before execute because doInBackground reads every
            // field through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one; a null URL returns
     * false, which skips the fetch.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String uri) {
        // Null or empty URIs, and a missing cache service, always count as not present.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * The modes are kept in this named preferences file, apart from the activity's own
     * preferences, which hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.gallabex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name must match a RepeatMode constant, since
     * valueOf throws otherwise. The playlist, service and OFF fallbacks are reached only when the
     * preferences object is null.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, together with the playlist's player state and current index. commit writes
     * synchronously, so the values are stored before the caller continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int position = firstCompletelyVisibleItemPosition == -1 ? 0 : firstCompletelyVisibleItemPosition;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this is true whenever the service holds the same playlist as this screen,
     * whatever the player state, and false while either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from M on, so earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the spinner, or records the request in
     * refreshSpinning when the menu item does not exist yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // If the button hasn't been created yet we will start the action as soon as it has been
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner when the item exists, and always clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Restore player UI to match the player state
    private void updatePlaybackUi() {
        // Looked up on every call, so a seek bar dropped in onStop comes back here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state applies while no service is bound or the service holds another
            // playlist: a disabled seek bar, zeroed times, the play button, the placeholder title
            // and no blink.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Once prepared, the seek bar spans the service's duration and follows its current
                // position; -1 from either one shows 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no status
                    // is set, or the placeholder is showing, so an error or broadcast text already
                    // on screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater starts its one-second refresh loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call. Only user drags count: they seek the
                // service only if it still holds this playlist, and the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button if our playlist is the one playing
        if (isPlaying && isCurrentPlaylistPlaying()) {
            // Each button is looked up here when it is not cached yet.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies a mode to the local and service playlists, tints the indicator, saves it under
     * PLAYLIST_MODE and toasts a non-empty message. Turning shuffle on shuffles the local list,
     * and shuffles the service list only when its order then differs. When onServiceConnected has
     * made both the same object, that check keeps it to one shuffle.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling the same list twice
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, tints the indicator and saves it under
     * REPEAT_MODE. Menu callers pass null, so only button presses show a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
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

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it textColor to show it active; SEQUENTIAL and
     * any other value reset the drawable and use iconColor.
     */
    private void updateShuffleIndicator(ShuffleMode newShuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = textColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, and both end tinted textColor.
     */
    private void updateRepeatIndicator(RepeatMode newRepeatMode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int color;
            switch (newRepeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;

                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;

                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Copies the service's position to the seek bar and the time label, then reposts itself every
     * 1000 ms while the service is playing. The loop ends on pause or stop, or once onStop has
     * dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog any other way reaches onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
        DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(onClick)
                .setNegativeButton(onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }
    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index and a track that
     * is not a live stream, then starts SetRingtoneService with the item, the playlist folder and
     * the type. A device without telephony is refused only for TYPE_RINGTONE; notification and
     * alarm sounds still go ahead. Each refusal shows a toast naming the reason.
     */
    private void startSetRingtone(final int position, final int ringtoneType) {
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            AudioItem item = null;
            Playlist list = this.playlist;
            if (list != null) {
                if (list.isValidIndex(position)) {
                    item = list.get(position);
                }
                if (item != null) {
                    // Reject live streams
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_FOLDER", list.folder);
                        intent.putExtra("com.gallabex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks the manager to read Audio482856_playlist.json, passing maxAge as MAX_AGE_MILLISECS. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gallabex.Audio482856.PlaylistManager.action.LOAD", null, this,
                Audio482856_PlaylistManager.class);
        intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482856_playlist.json");
        intent.putExtra("com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The time and title setters look their views up once and cache them; a missing view just
     * skips the text.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated first, so the saved title survives even when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Parks the current playlist with setLastPlaylist so the manager can write it to
     * Audio482856_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gallabex.Audio482856.PlaylistManager.action.SAVE", null, this,
                Audio482856_PlaylistManager.class);
        intent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482856_playlist.json");
        Audio482856_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // Matches the given playlist up with the service's playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Suppose the service holds a playlist that is not equal to the activity's field, which
        // callers have already set to newPlaylist, but is the same playlist. Then the new list
        // takes over the service's current track: its own index if that still points at the
        // playing item, otherwise the playing item found by identity, then by URI. If the service
        // holds a different playlist, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkIntegrity();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, if the service's index 3 no longer points at the playing item
                    // and that item sits at index 5 in the new list, indexOf gives 5 and the new
                    // list's cursor moves there.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.same(serviceList.get(currentIndex),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look the item up first, then its URL
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whether or not the index was matched. When the
                // service has no playlist at all, the list is handed over unchanged.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * A toolbar color of -1 leaves the control bar's background alone. The contrasting color goes
     * to applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastingColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    /**
     * textColor comes from the contrasting color, or from the toolbar theme when that color is -1.
     * iconColor is then the theme's secondary text color, with textColor as its fallback. Play,
     * pause, previous, next, the title and both times take textColor; the shuffle and repeat
     * indicators take iconColor.
     */
    private void applyThemeColors(int contrastingColor) {
        if (contrastingColor == -1) {
            int toolbarThemeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme attribute of 0 means none is set, and textColor then keeps its previous
            // value.
            if (toolbarThemeAttr != 0) {
                ThemeAttrs.StyleColors themeColor = ThemeAttrs.obtainStyle(this, toolbarThemeAttr);
                textColor = ThemeAttrs.getTextColor(themeColor);
            }
        } else {
            textColor = contrastingColor;
        }
        iconColor = textColor;
        int toolbarThemeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            ThemeAttrs.StyleColors themeColor = ThemeAttrs.obtainStyle(this, toolbarThemeAttr);
            iconColor = ThemeAttrs.getSecondaryTextColor(themeColor, textColor);
        }
        // Text color-based changes
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Icon color-based changes
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(textColor);
        }
    }
    /**
     * The view is made visible after stopping, since the blink may have stopped on its invisible
     * step.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this playlist, so playback of
            // another playlist leaves these controls alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.gallabex.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.gallabex.extra.STATE");
                // The STATE extra must be the name of an AudioService.State. valueOf throws
                // on a null or unknown name.
                switch (AudioService.State.valueOf(playerState)) {
                    // Preparing shows the pause button and resets the position before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped looks the seek bar up if needed, zeroes it and shows the play
                    // button.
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
                        // Clear out the track name UNLESS it's the status message itself
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws everything through updatePlaybackUi, which also restarts the
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                // The list redraws after every state change so the row markers follow the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gallabex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.gallabex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gallabex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. While the player is stopped, any other text
                // is blanked unless the placeholder is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    // Clear out the track name UNLESS it's the status message itself
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.gallabex.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String messageText = intent.getStringExtra("com.gallabex.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist has been expanded, so update the list
                boolean serviceReadyForPlaylist = audioService != null;
                // serviceSettingPlaylist is worked out before the playlist field is replaced, so
                // it compares the service's list with the old local one. It is true when the
                // service has no list or has the old one.
                boolean serviceSettingPlaylist = serviceReadyForPlaylist && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode savedRepeatMode = getSavedRepeatMode();
                ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The manager's result gets the saved modes, is matched up with the service's
                // current track, and is shown.
                Playlist newPlaylist = Audio482856_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The service is then given the new list outright when it had no list or had
                    // the old one.
                    if (serviceSettingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist has been loaded from the saved file
                boolean serviceReadyForPlaylist = audioService != null ;
                boolean serviceSettingPlaylist = serviceReadyForPlaylist && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode savedRepeatMode = getSavedRepeatMode();
                ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio482856_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is sent back to the manager to be saved.
                    savePlaylist();
                    if (serviceSettingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Ensure play/stop/pause/next/prev etc. UI is showing correct state
                    updatePlaybackUi();
                    // If it's paused, blink the time so it's clear that playback is paused
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.gallabex.Audio482856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();
            } else if ("com.gallabex.Audio482856.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name must match a PlaylistStatus constant, since valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect: it stops the spinner.
                String status = intent.getStringExtra("com.gallabex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // The service is reached through the reference held by ServiceBinder, and audioService
            // is checked for null below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are redrawn first; then the blink starts if this playlist is paused.
            updatePlaybackUi();
            if (audioService!= null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.State.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)){
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    // Get the adapter (if any) and update the list
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending AutoPlayTrack wins over playing the first track, and both flags are
                // cleared once used. Unlike refreshTrackList, this path plays without checking the
                // player's state.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at audio_cache.dat and given this screen's
            // Audio482856_cache.dat to merge and delete; then the cache check runs against the
            // current list.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio482856_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and playlistLoader; audioCacheService keeps its value.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Reconciles the cache service's record for each playlist row with the files on disk and, when
     * a player is bound, with the player state, off the main thread. It reads the activity's
     * fields through the activity reference, and onPostExecute redraws the list when anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio482856 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per run.
                boolean cacheEnabled = CachePolicy.isStorageAvailable();
                boolean autoCacheEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Rows count as current only when the service holds this playlist; otherwise
                    // each row is compared against AudioItem.empty().
                    boolean playerIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentPlayingTrack = playerIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Check the cache state of each item against its file and the player state
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each row, so a cancelled run stops at the
                    // next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String itemUrlString = item.uri;
                            boolean currentTrack = item.matches(currentPlayingTrack);
                            if (activity.audioCacheService.isTracked(itemUrlString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrlString);
                                // Saved entries lose their saved mark when their file is gone or
                                // storage is unavailable. Downloaded entries not yet marked saved
                                // gain the mark when the file exists, or drop to NONE when it does
                                // not.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(itemUrlString))) {
                                        activity.audioCacheService.setItemSaved(itemUrlString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(itemUrlString)) {
                                        activity.audioCacheService.setItemSaved(itemUrlString, true);
                                    } else {
                                        // File has gone missing
                                        activity.audioCacheService.setItemStatus(itemUrlString, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, queued entries are downloaded again. Live
                                // streams and items that cannot be downloaded are never queued
                                // again.
                                if (autoCacheEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    // Restart the download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) && !(playerIsActive && currentTrack)) {
                                    // PLAYING or STREAMING left on a row that is not the player's
                                    // current track becomes STOPPED. For example, a row tracked as
                                    // PLAYING while the player has moved to another row is set to
                                    // STOPPED, and changed becomes true.
                                    activity.audioCacheService.setItemStatus(itemUrlString, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row, tracked or not, gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; any other player state leaves it as
                            // it is.
                            if (playerIsActive && currentTrack) {
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUrlString, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player, so only check the cached files
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String itemUrlString = item.uri;
                            if (activity.audioCacheService.isTracked(itemUrlString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrlString);
                                // Without a player, only the file checks run: saved entries whose
                                // file is present are skipped, and among unsaved entries only
                                // DOWNLOADED ones are looked at.
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFilePresent(itemUrlString)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(itemUrlString, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(itemUrlString)) {
                                        activity.audioCacheService.setItemSaved(itemUrlString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrlString, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Any tracked row that reaches this point has had its record
                                // changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result goes back boxed to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only for a run that was not cancelled and changed something, and
            // only while the RecyclerView still exists.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
