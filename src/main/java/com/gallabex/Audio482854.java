/*
 * Shows a playlist of audio tracks with player controls, and drives a bound AudioService for
 * playback and a bound AudioCacheService for cached downloads. The playlist is either built
 * straight from resource arrays in onCreate or, when expandable, obtained through
 * Audio482854_PlaylistManager LOAD, EXPAND and SAVE service intents. Those results come back as
 * local broadcasts to PlaylistManagerReceiver and are handed across through the manager's static
 * loaded-playlist slot. Player state reaches the screen through AudioServiceReceiver broadcasts, a
 * one-second progressUpdater loop and updatePlayerUi. Bindings and receivers are set up in onStart
 * and released in onStop. Track-info lookups run through the managed showDialog/onPrepareDialog
 * pair, and setting a track as ringtone, notification or alarm sound passes write-settings and
 * storage permission checks before SetRingtoneService is started.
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
import android.graphics.Color;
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

/**
 * Acts as the click listener for the transport and indicator buttons, and as PlaylistAdapter's
 * row-click and context-menu callback, so a single instance handles every user action on the
 * screen.
 */
public class Audio482854 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Created in onCreate; the adapter is attached later by refreshPlaylistView, so getAdapter()
     * can return null until a playlist exists.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is stored as "listIndex" in onPause and restored by
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Looked up lazily by setTrackTitle and reset to null in onStop and playTrack, so the next
     * call finds the view again.
     */
    private TextView titleView;
    /**
     * Found again on every updatePlayerUi call and set to null in onStop, which also stops the
     * progressUpdater loop at its next tick.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Exactly one of playButton and pauseButton is visible at a time; updatePlayPauseButtons
     * switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Mirrors the text last put in the title view, even when the view is absent, so it can be
     * saved, restored and compared against the no_track string.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameHelper, and it is used for the
     * fallback share text.
     */
    int appNameResId = -1;
    private int toolbarColor;   // The color of the Toolbar
    /**
     * Full-strength tint for active controls and text; applyToolbarColors recomputes it from the
     * toolbar theme or the swatch text color.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Weaker tint for the shuffle and repeat indicators when their mode is off; it equals
     * tintColor unless the toolbar theme resolves.
     */
    private int dimmedTintColor = 0xDFFFFFFF;

    /**
     * The list shown on screen. After a service connection it may be replaced by the service's own
     * instance when both describe the same playlist, so the two share current index and state.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * At most one cache check runs at a time: startCacheSync cancels the previous task, and onStop
     * cancels and clears it.
     */
    private PlaylistCacheTask playlistCacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * These four flags gate which context-menu entries are added and which context actions are
     * honoured; all four start true.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;
    /**
     * Flipped by the blinker runnable on each run, so the time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Read from the "AutoPlayTrack" intent extra on each creation and reset to -1 once used by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;     // Playlist track to auto play (-1 = none)
    private int displayRotation = -1;
    /**
     * Remembers which sound type was requested while permission dialogs are on screen; -1 means no
     * request is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position that goes with pendingPermissionType; both return to -1 after every grant,
     * denial or cancel.
     */
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    /**
     * True from bindService in onStart or playTrack until the connection arrives or onStop
     * unbinds; it keeps onStart from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; playTrack binds again only
     * when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Filled by cacheConnection; context actions fall back to intents sent to AudioCacheService
     * while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained first thing in onCreate, because onStart registers all receivers through it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Created once and reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    
    /**
     * Chooses tintColor and dimmedTintColor, then paints the controls with them. When textColor is
     * white, the toolbar_theme style's text color becomes the tint if that attribute resolves, and
     * otherwise the previous tint is kept. Any other text color becomes the tint directly.
     * onCreate passes -1, which equals Color.WHITE (0xFFFFFFFF), so it always takes the theme
     * branch.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == Color.WHITE) {
            // Text is white - use the Toolbar color for control tints
            int colorSet = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar_theme attribute; tintColor then
            // keeps its initial 0xDFFFFFFF.
            if (colorSet != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, colorSet));
                tintColor = textColor;
            }
        } else {
            // Text is dark - make the control tints match it
            tintColor = textColor;
        }
        // Starts equal to the tint, so without a toolbar theme the indicators look the same
        // whether on or off.
        dimmedTintColor = tintColor;
        int colorSet = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorSet != 0) {
            // Resolved separately from the branch above, so the dimmed tint follows the theme even
            // when textColor was dark.
            dimmedTintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainStyle(this, colorSet), tintColor);
        }
        ImageView v;
        // Every lookup is null-checked because the controls come from a ViewStub whose inflation
        // may not have produced them.
        v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v  = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the dimmed tint; updateShuffleIndicator and
        // updateRepeatIndicator later pick the tint for the current mode.
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(dimmedTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv_t = (TextView)findViewById(R.id.time_total);
        if (tv_t != null) {
            tv_t.setTextColor(tintColor);
        }

    }

    private static boolean initialized = true;
    
    /**
     * True when the track arrays need the PlaylistManager service to expand them; saved across
     * recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once a playlist and a connected service are both present; onCreate
     * always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * These three values double as the permission request codes and as pendingPermissionType, so
     * onRequestPermissionsResult can switch on the request code to pick the sound type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, chosen outside the 1 to 3 range so
     * onActivityResult cannot confuse it with a permission type.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Shared by every instance; isParentReachable asks it whether this activity's theme matches
     * "material".
     */
    private static AndromoActivity.DetailFilter themeChecker = new AndromoActivity.DetailFilter();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Up navigation to a parent is reported only for the material theme.
     */
    protected boolean isParentReachable() {
        if (themeChecker.matches(this, "material")) {
            return true;
        }
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialog ids for showDialog: DIALOG_TRACK_INFO shows the collected fields, and
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * The item whose info is being fetched; it is saved as "GettingTrackInfo" while non-null and
     * cleared when a result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Inflated in onCreateDialog and kept so refreshTrackInfoViews and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView;
    /**
     * These six strings are what the info dialog shows; they are written to and read back from the
     * saved state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; it is captured in onSaveInstanceState and reapplied by a
     * posted scrollTo after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be open; its button and cancel listeners set it false.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch; it is cancelled with interruption in onDestroy or when the
     * progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value is not fetched; showTrackInfo is given
     * ShoutcastInfo.empty() instead. It is declared volatile and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu runs, and null whenever the menu drops the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * The options menu keeps the refresh action only while this is true; it follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Inflates the music controls, wires their clicks, restores the dialog and title state, then
     * either asks the PlaylistManager to load an expandable playlist or builds a fixed one at
     * once. No service is bound yet at this point, because binding happens in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482854_activity_title);
        // The stub's layout is set here; with the inflated id set to View.NO_ID, the inflated root
        // keeps the id given in music_controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip a full layout pass
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getAppNameResId(this);
        }
        // True when the info dialog was open or a fetch was pending before recreation; it selects
        // the max age passed to loadPlaylist.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState for the value to come
            // back.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was still running when the old instance was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text right away, before any service connection can supply a fresh
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, meaning no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // While the manager is already loading, a new request is not sent; the playlist stays null
        // until the PLAYLIST_LOADED broadcast arrives.
        if (!Audio482854_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; the result picks between the manager
            // path and direct building.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482854_track_types,
                    R.array.Audio482854_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the menu, since an expandable playlist can be
                // expanded again by the user.
                needRefreshAction = true;
                // A max age of 0 is passed instead when the track-info dialog was open or a fetch
                // was pending before recreation.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed playlist: the expander reads the four resource arrays with assets under
                // the given folder, takes its modes from saved preferences, and builds the list
                // synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio482854/playlist_914778_672437_482854";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this,
                        R.array.Audio482854_track_files,
                        R.array.Audio482854_track_titles,
                        R.array.Audio482854_track_descriptions,
                        R.array.Audio482854_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getSavedShuffleMode();
                loadedExpander.repeatMode = getSavedRepeatMode();
                loadedExpander.activityClassName = this.getClass().getName();
                // refreshPlaylistView then attaches the adapter and scrolls. audioService and
                // cacheService are still null in a new instance, so its auto-play and cache-sync
                // steps do nothing until the connections arrive.
                playlist = loadedExpander.buildPlaylist();
                refreshPlaylistView();
            }
        } else {
            // On a first start the flags are computed here; after recreation the restored bundle
            // values are kept instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio482854_track_types, R.array.Audio482854_track_files);
            }
            // The menu does not exist yet, so updateRefreshMenu only sets progressWhenReady, and
            // onCreateOptionsMenu shows the progress later.
            if (Audio482854_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 equals Color.WHITE, so the tint comes from the toolbar theme until
        // onToolbarSwatchReady supplies real colors.
        applyToolbarColors(-1);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Each key written here is read back in onCreate under the same name; a value left out comes
     * back as null, false or the given default.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only while a fetch is pending, so onCreate reads null otherwise and treats the
        // fetch as finished.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any fetch in progress and drops the pending item and service reference; unbinding
     * already happened in onStop.
     */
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
     * Legacy managed-dialog factory, called once per id until removeDialog discards the cached
     * instance.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because the AlertDialog supplies the container; the
                // reference is kept for filling in and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(new DialogInterface.OnClickListener() {

                        // Dismissing with the button or by cancelling clears showingTrackInfo, so
                        // a later recreation does not reopen the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the fetch reports no progress, only a final result.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog creates a new instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, after onCreateDialog has run for the first call.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only when a result is meant to be shown.
                if (showingTrackInfo && trackInfoView != null) {
                    refreshTrackInfoViews();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Preparing this dialog starts the fetch. Live items use ShoutcastInfoTask,
                // assets are read from the APK, and everything else uses StreamInfoTask.
                // Success and failure both end in the info dialog.
                final AudioItem finalItem = pendingTrackInfoItem;
                if (finalItem != null) {
                    if (finalItem.type.isLiveStream()) {
                        // A URI equal to lastBadHtml, or a null URI, skips the network fetch and
                        // shows the title and description only.
                        if (isDifferentFromLastBad(finalItem.uri)) {
                            pendingTrackInfoItem = finalItem;
                            ShoutcastInfoTask streamTask =
                                    new ShoutcastInfoTask(new TrackInfoFetchListener(this, finalItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {
                                    finalItem.uri
                            });
                        } else {
                            // ShoutcastInfo.empty() is the instance showTrackInfo treats as no
                            // metadata, so only the item's title and description are set.
                            showTrackInfo(finalItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = finalItem;
                        // Asset and remote results both go through MetadataResultListener.
                        TrackMetadataCallback listener = new MetadataResultListener(this, finalItem);
                        if (finalItem.isAsset()) {
                            AssetInfoFetchTask assetTask = new AssetInfoFetchTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // With a playlist folder, the asset path is folder + "/" + uri;
                                // for instance folder "music" and uri "one.mp3" open
                                // "music/one.mp3".
                                String fileName = finalItem.uri;
                                if (playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder
                                            + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is absent or stored
                                // compressed, which leads to the catch below.
                                AssetFileDescriptor fd = getAssets().
                                        openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] {
                                        fd
                                });
                            } catch (IOException ioe) {
                                // On failure the fetch state is cleared and TrackInfoFallback is
                                // posted, so it runs after this preparation has returned.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, finalItem));
                                }
                            }
                        } else {
                            // Any other non-live item is read from its URI by StreamInfoTask.
                            StreamInfoTask fetchTask = new StreamInfoTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] {
                                    finalItem.uri
                            });
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after its preparation has finished, and the failure is told.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorNotifier(this));
                    }
                }
                break;
        }
    }
    
    /**
     * Shows the track-info fields in the dialog's view. Each section (heading, divider line and
     * text) is shown for a non-empty value and hidden otherwise. Nothing happens before the view
     * exists.
     */
    void refreshTrackInfoViews() {
        // Before onCreateDialog has inflated the view there is nothing to fill.
        if (trackInfoView == null) {
            return;
        }
        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // A null or empty title shows the track_has_no_title string, so the title line is
            // never blank.
            String titleText = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                    getString(R.string.track_has_no_title) : trackInfoTitle;
            titleTextView.setText(titleText);
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // For artist, album, year, stream info and description, a non-empty value shows the
        // heading, the divider and the text, and anything else hides all three.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
                albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeadingView != null) {
                albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
                albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
                yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeadingView != null) {
                yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
                yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
            }
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeadingView != null) {
                shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
                shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                // The scroll is posted because the new text has not been laid out yet; the saved
                // offset is reapplied only when a description is present.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {

                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeadingView != null) {
                descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
                descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /** Clears the lookup in flight, as showTrackInfo does first. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track-info dialog opens at its top, as showTrackInfo sets it. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for a null URL; with lastBadHtml null, any non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(String url) {
        if (url == null) {
            return false;
        }
        return !url.equals(lastBadHtml);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save it to
     * "Audio482854_playlist.json" afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR
     * with ERROR_EXPANDING. Refresh progress is shown until one of them is received.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.gallabex.Audio482854.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio482854_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio482854/playlist_914778_672437_482854";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // This playlist has folder and modes but no tracks; it is placed in the manager's static
        // slot before startService, so it is there when the intent is handled.
        Audio482854_PlaylistManager.setLoadedPlaylist(expander.buildPlaylist());
        // The manager receives resource ids rather than arrays and reads the four arrays itself.
        expandIntent.putExtra("com.gallabex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482854_track_files);
        expandIntent.putExtra("com.gallabex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482854_track_titles);
        expandIntent.putExtra("com.gallabex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482854_track_descriptions);
        expandIntent.putExtra("com.gallabex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482854_track_types);
        expandIntent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME", "Audio482854_playlist.json");
        expandIntent.putExtra("com.gallabex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenu();
    }
    
    /**
     * Asks the PlaylistManager to read the saved playlist file; maxAgeMillis travels as
     * MAX_AGE_MILLISECS. onCreate passes 86,400,000 ms (one day) or 0, and onRestart passes one
     * day. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.gallabex.Audio482854.PlaylistManager.action.LOAD", null,
                this, Audio482854_PlaylistManager.class);
        loadIntent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME",
                "Audio482854_playlist.json");
        loadIntent.putExtra("com.gallabex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Reconciles this activity with the service once bound: the UI is refreshed, the playlists are
     * matched up, and any pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // get() on the binder's reference may yield null, which is why every later use checks
            // audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A service already paused on this playlist starts the blinking time display right
                // away.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist, with auto-play switched off and
                // the error count reset.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service holds the same playlist, its instance is adopted here and
                    // by the adapter, so both sides share current index and state; a different
                    // playlist on the service is left as it is.
                    boolean isSame = playlist.isSamePlaylist(audioServicePlaylist);
                    if (isSame) {
                        playlist = audioServicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                
                
                // The intent's track takes priority over the pending start of track 0; both are
                // cleared so auto-play happens only once per creation.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                } 
            }
            // Indicators follow the saved preferences rather than the service's playlist modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When bound, sets the shared "audio_cache.dat" as the current cache file, hands the
     * activity's own "Audio482854_cache.dat" to mergeAndDeleteCache, then starts a cache check if
     * a playlist is already present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio482854_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    
    /**
     * Despite its name, this blinker flips the visibility of currentTimeView, not the title, each
     * time it runs; it is started while paused and stopped by stopTitleBlinking.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }});

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Writes "listIndex", "playerState" and "currentTrack" to this activity's private preferences
     * with a synchronous commit. With no completely visible row, for example an empty list, the
     * position -1 is stored as 0.
     */
    private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        int position = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", position);
                    }
                    ed.commit();
                }
            }
        }
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the stopped state, an expandable playlist follows the manager's last
     * status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
     * does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio482854_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onUserLeaveHint() {
    }
    
    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Second step of setting a sound: checks external-storage write permission. When it is
     * missing, a rationale dialog or a direct request is shown, using the type as request code and
     * leaving the pending values for the result. When it is granted, the type is mapped to its
     * RingtoneManager constant and applied at once.
     */
    private void checkRingtonePermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingPermissionType, which holds the
                                    // same value as type at this point.
                                    ActivityCompat.requestPermissions(Audio482854.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request so a later result
                                    // cannot act on it.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                });
            } else {
                ActivityCompat.requestPermissions(Audio482854.this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value sets nothing.
            switch (type) {
                case PERMISSION_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Runs the pending sound assignment when storage permission was granted. grantResults is empty
     * when the request was interrupted, hence the length check. The pending values are cleared
     * after every result, including request codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Returning from the system write-settings screen: if writing is now allowed, the pending
     * request moves on to the storage check, and otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        boolean telephonyAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyAvailable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephonyAvailable;
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for ringtones only, the device has telephony. Each
     * failure shows its own toast. On success SetRingtoneService receives the item, folder and
     * type, and reports back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.get(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone radio.
                        if (hasTelephony() ||
                                (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.gallabex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gallabex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types used here have a label; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    
    /**
     * One listener serves both buttons, so it has to switch on the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Clears the fetch state at once, then posts the UI work: the progress dialog is removed, the
     * dialog fields are filled from the item and optional stream metadata, and the info dialog is
     * shown. It can be called from a fetch callback as well as from the UI thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalMetadata = metadata;
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // means no metadata.
                    if (finalMetadata != null && finalMetadata != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // separators and the song; for example "Radio", a blank line, then "Song".
                        if (finalMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + lineSeparator + lineSeparator +
                                    finalMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero serverStatus reads as online; the block then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        int statusRes = (finalMetadata.serverStatus != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String newLineString = getString(statusRes);
                        sb.append(newLineString);
                        sb.append(lineSeparator);
                        String listenersString = getString(R.string.metadata_current_listeners,
                                finalMetadata.currentListeners, finalMetadata.uniqueListeners);
                        sb.append(listenersString);
                        sb.append(lineSeparator);
                        newLineString = getString(R.string.metadata_peak_listeners,
                                finalMetadata.peakListeners);
                        sb.append(newLineString);
                        sb.append(lineSeparator);
                        newLineString = getString(R.string.metadata_max_listeners,
                                finalMetadata.maxListeners);
                        sb.append(newLineString);
                        sb.append(lineSeparator);
                        newLineString = getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                        sb.append(newLineString);
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so refreshTrackInfoViews hides those
                    // sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which sees showingTrackInfo set and fills
                    // the views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Inflates the menu, pins or removes the share action, keeps the refresh action only when
     * needRefreshAction is set, and applies any refresh progress that was requested before the
     * menu existed. The base class receives the inflater, the menu and false.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a collapsed or missing item does not bring the progress
     * back later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * Reads "REPEAT_MODE" with OFF as the default. valueOf never returns null and throws for an
     * unknown name, so the playlist, service and OFF fallbacks are reached only when getAudioPrefs
     * returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }
    
    /**
     * Same scheme for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            savedMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }
    
    /**
     * A named preferences file, shared by any code that opens this name, unlike the per-activity
     * file from getPreferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.gallabex.AudioActivity", Context.MODE_PRIVATE);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // We need to set the checked items in the Shuffle and Repeat submenus
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Only SEQUENTIAL checks the "off" entry; any other shuffle mode checks "on".
                int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkableItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // ONE_TRACK checks "single", ALL_TRACKS checks "all", and any other mode leaves
                // "off" checked.
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkableItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The time view is made visible again so it does not stay hidden if blinking stops in its
     * hidden phase.
     */
    private void stopTitleBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The shuffle entries do not set handled, so they also reach super; the repeat entries count
     * as handled only when a playlist exists. Share, refresh, stop and go-to-current are always
     * handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, because a rebuilt playlist is shown through
                // refreshPlaylistView, which scrolls to the saved position.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // A prepared service supplies the text: "listening to" plus its now-playing text
                // unless that is the no_track string, followed by a space and the URI for web
                // links.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebLink()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When nothing produced text, the share reads as listening to the app name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                        AppNameHelper.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, saves it as "PLAYLIST_MODE" and shows the optional toast. When both sides hold
     * the same object, it is shuffled once and then hasSameOrder is true, so it is not shuffled
     * again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, saves
     * "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * SHUFFLE keeps the current image with the full tint, SEQUENTIAL shows the shuffle icon
     * dimmed, and any other mode shows the shuffle icon dimmed.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint = dimmedTintColor;
            switch (mode) {
                case SHUFFLE:
                    tint = tintColor;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both with the full tint;
     * OFF shows the repeat icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint = dimmedTintColor;
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    tint = tintColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play, pause and stop are sent to the service as start intents. Previous and next go to the
     * service only while it plays this playlist, and otherwise move the local current index.
     * Tapping shuffle toggles it, and tapping repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before play, and the play intent carries its
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.gallabex.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                // isPlayingCurrentPlaylist already proved audioService non-null.
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Only the highlighted row changes here; nothing plays until the user presses
                    // play.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode previousRepeatMode = getSavedRepeatMode();
            switch (previousRepeatMode) {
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

    /**
     * True only when both sides exist and the service's playlist, which may be null, counts as the
     * same playlist as the one shown.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Builds "title (album, artist, year)", leaving out missing parts and their commas, then
     * appends the URI for remote items. Title "Intro" with album "Live" gives "Intro (Live)". An
     * item without a title uses its URI alone. The result is wrapped in listening_to, or empty
     * when there is neither.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(nowPlayingText);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                    }
                    if (hasArtist) {
                        // Commas separate only the parts present, so artist "Band" and year "1999"
                        // without an album give "Intro (Band, 1999)".
                        if (hasAlbum) {
                            sb.append(", ");
                        }
                        sb.append(artist);
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            sb.append(", ");
                        }
                        sb.append(year);
                    }
                    sb.append(")");
                    nowPlayingText = sb.toString();
                }
                // Web links add the URI after a space, so the shared text points to the source.
                if (item.isWebLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Empty input stays empty, which lets callers fall back to the app-name text.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
    
    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service is absent or plays another playlist, everything is reset and the title reads
     * no_track. Otherwise the bar is enabled, and for a prepared player it is filled from the
     * position and duration, with the one-second loop started while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing is shown yet or it
                    // still reads no_track, so error or status text is not overwritten.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String curTime = "0:00";
                    // The service reports -1 when it has no position; the bar then goes to 0 and
                    // the time shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        curTime = TimeFormatter.formatTime(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(curTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again every 1000 ms while the service
                        // plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call; it seeks only for user drags and
                // only while the service plays this playlist, and it updates the time text as the
                // thumb moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    
    /**
     * Updates the bar and time from the service once per run and posts itself again after 1000 ms
     * while playing. The loop ends when playback stops or onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * The pause button is shown only while the service is playing this playlist; in every other
     * case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Binds the audio service unless a binding is already active or pending, binds the cache
     * service, and registers the three local receivers if they are absent. updatePlayerUi runs
     * before the connection callback arrives, and onServiceConnected calls it again.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.gallabex.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 is sent on this intent, on the play intents and in the download
            // auto-play intent alike.
            intent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it every time, keeping the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when absent; onStop sets them back to null, so each start
        // registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.gallabex.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.gallabex.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.gallabex.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.gallabex.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.gallabex.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.gallabex.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.gallabex.Audio482854.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        updatePlayerUi();
    }
    
    /**
     * Saves an expandable playlist unless a save is already in progress, cancels the cache check,
     * unbinds both services, unregisters the receivers, and drops the cached title and seek views
     * so they are found again on the next start.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio482854_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // A pending binding is also unbound, which cancels the connection that has not arrived
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, and the
     * manager writes it to "Audio482854_playlist.json".
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.gallabex.Audio482854.PlaylistManager.action.SAVE", null,
                this, Audio482854_PlaylistManager.class);
        saveIntent.putExtra("com.gallabex.PlaylistManager.extra.FILENAME",
                "Audio482854_playlist.json");
        Audio482854_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);
    }
    
    /**
     * Attaches the adapter once, or hands it the new playlist, then scrolls to the saved
     * "listIndex". With a playlist and a connected service, it may start the intent's track or
     * track 0. Every path ends with startCacheSync.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity serves as context, row-click listener and context-menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482854));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track starts when the service is stopped, or
                // paused on another playlist. A service paused on this same playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed whether or not it started, so it is not retried.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            } else {
                startCacheSync();
                return;
            }
            autoPlayPending = false;
        }
        startCacheSync();
    }

    /**
     * Starts the check of the cache records against the list shown, once the list and the bound
     * cache service are both there; a check still running is cancelled first.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            if (playlistCacheTask != null) {
                playlistCacheTask.cancel(true);
            }
            playlistCacheTask = new PlaylistCacheTask();
            // The task reads the activity's fields from its background thread, so the reference
            // must be set before execute.
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }
    
    /**
     * Marks the position current, then, if the adapter has an item there and a service exists,
     * gives the service this playlist and sends a play intent with the index. When not bound, it
     * binds with that same intent, and the connection refreshes the UI; otherwise the UI is
     * refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.gallabex.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist before calling, so isEqualTo below
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkIntegrity();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        // A service holding a different playlist keeps it; only a version of the
                        // same playlist is replaced.
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is kept when the item at that index is still the one it
                    // plays; otherwise its current item is searched for in the new list, by item
                    // first and then by URI.
                    if (index == -1 || !(AudioItem.same(audioPlaylist.get(index),
                            audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so the row highlight matches
                // playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service in this class is paired with
            // errorCount = 0.
            audioService.errorCount = 0;
        }
    }

    /**
     * Group ids select the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * item id carries the row position, which onContextItemSelected reads back with getItemId. The
     * ringtone entry is added only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482854_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onItemClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }
    
    /**
     * The row position comes from the item id and the action from the group id. Actions on a
     * specific track first check that the relevant service or playlist is present. A case that
     * breaks out of the switch still returns true at the end, so it is not passed to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for this item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked before storage permission; without it, the
                    // user is sent to the system screen first, and onActivityResult resumes the
                    // request.
                    if (canWriteSettings()) {
                        checkRingtonePermission(PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    String title = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(position);
                        if (audioItem != null) {
                            // Shares the same "listening to" text that buildNowPlayingText builds
                            // for the current item.
                            title = buildNowPlayingText(audioItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to,
                                AppNameHelper.getAppName(this, appNameResId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(shareIntent);
                    return true;
                }
                break;
            // Downloads a non-live track and plays it when done. The play intent carries the
            // index, playlist id, manager prefix, optional title and a PendingIntent that reloads
            // the playlist. It is wrapped in a PendingIntent and handed to the bound cache
            // service, or sent in a DOWNLOAD intent when none is bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    // Only cache items that have a URI and are not live
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; the
                        // system matches PendingIntents by request code and intent, so distinct
                        // codes keep these two apart.
                        int requestCode = IdGenerator.generateId();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.gallabex.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.gallabex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.gallabex.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.gallabex.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.gallabex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482854_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.gallabex.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio482854_PlaylistManager.createLoadIntent(this,
                                "Audio482854_playlist.json");
                        playIntent.putExtra("com.gallabex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.generateId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.gallabex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.gallabex.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.gallabex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gallabex.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download without auto-play, for downloadable non-live items, either through
            // the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            // Only cache items that have a URI and are not live
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.gallabex.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.gallabex.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.gallabex.extra.AUTOPLAY",
                                            false);
                                    this.startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is cancelled.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                return true;
            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Rewind: the service's current track seeks to 0 and has its stored progress reset;
            // any other row only has its stored progress reset, which needs a bound cache service.
            // The list is then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = playlistsMatch && playlist.isCurrent(position);
                    boolean didCache = false;
                    if (isCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        didCache = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            didCache = true;
                        }
                    }
                    if (didCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            // Deletes the cached file, through the bound service or through a DELETE intent when
            // none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.gallabex.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.gallabex.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * First step of setting a sound on Android 6.0 and later: after confirmation it opens the
     * system MANAGE_WRITE_SETTINGS screen for package "com.gallabex", with
     * REQUEST_WRITE_SETTINGS_PERMISSION as request code. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gallabex"));
                        Audio482854.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A non-white toolbar color also becomes the background of the music controls; the text color
     * then sets the control tints.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Broadcasts are acted on only while the service plays this playlist; a playlist from another
     * screen cannot change this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts unless the service is playing this playlist
                return;
            }
            if ("com.gallabex.broadcast.STATE_CHANGED".equals(
                    action)) {
                String state = intent.getStringExtra(
                        "com.gallabex.extra.STATE");
                // The state extra holds an AudioService.State constant name.
                AudioService.State playerState = 
                        AudioService.State.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button and resets the time, ahead of the Playing
                    // broadcast.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;
                    // Paused keeps the position shown and blinks the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();
                        // Stopped blanks the title unless it already reads no_track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the row highlight follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gallabex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra(
                            "com.gallabex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.gallabex.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A stopped service with a real title already shown
                // blanks it instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.gallabex.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.gallabex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.gallabex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the track title, and the next state or
                    // now-playing broadcast overwrites it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the PlaylistManager's results: a loaded or expanded playlist replaces the one shown;
     * a failed load starts an expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares the service with the
                // previous list; a service without a playlist also counts as a match.
                boolean playerTracksMatch = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio482854_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Saved preferences override whatever modes the file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (playerTracksMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerTracksMatch = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio482854_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playerTracksMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.gallabex.Audio482854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gallabex.Audio482854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.gallabex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes the screen here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallabex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.gallabex.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Checks the cache records against the files on disk and the player's state in the background.
     * onPostExecute redraws the list if anything changed and the task was not cancelled. It reads
     * and updates the activity's playlist and cache service directly.
     */
    final class PlaylistCacheTask extends AsyncTask {
        
        Audio482854 activity;
    
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist saved_playlist = activity.playlist;
            if (saved_playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoCacheEnabled = CachePolicy.isAutoDownloadEnabled();
                // With a connected service, playback state is also written to the records; without
                // one, only the file checks below run.
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrentItem is only ever used together with playlistsMatch, so the item
                    // chosen here when the playlists differ never selects a row.
                    AudioItem currentItem = playlistsMatch ?
                            activity.audioService.getCurrentItem() :
                                AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked before each track, so a newer check or onStop
                        // ends the loop early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked saved whose file is missing, or whose storage or
                                // name is unavailable, is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean cacheFileExists = storageAvailable && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(uri)).exists());
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheFileExists = storageAvailable && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(uri)).exists());
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With auto-download enabled, QUEUED downloadable non-live tracks
                                // are handed to the cache service.
                                if (autoCacheEnabled && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            // Only cache items that have a URI and are not live
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                    (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    if (!playlistsMatch || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED whether
                            // or not the cache already tracks it.
                            if (playlistsMatch && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.cacheService.setItemStatus(uri, (streaming ?
                                            CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING));
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean cacheFileExists = storageAvailable && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(uri)).exists());
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheFileExists = storageAvailable && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getCachePath(uri)).exists());
                                    if (cacheFileExists) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task uses raw AsyncTask types; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the UI thread, so it can safely touch the adapter.
         */
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean changed = ((Boolean)result).booleanValue();
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        protected void onCancelled() {
        }
    }

}
