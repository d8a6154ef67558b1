/*
 * Runs audio playback as a started service: action intents from onStartCommand become commands,
 * and each command loads, starts, pauses or drops a PlayerWrapper for one AudioItem. The player
 * calls back into onPrepared, onCompletion and onError, which move through the shared Playlist and
 * so chain one track to the next. Every change of state, title, track or position goes out as a
 * local broadcast, and the notification keeps the service in the foreground while a track is
 * loaded. A PLAY for a playlist the service does not hold waits until a playlist manager hands
 * that list to the static onPlaylistLoaded hook. All fields are read and written on the main
 * thread.
 */
package com.gallabex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import java.io.IOException;

/**
 * The playback service. It plays the current item of the playlist that a screen hands it, takes
 * its commands as action intents, and tells the screens about each change through local
 * broadcasts. While a track is loaded it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's states; screens read them back with valueOf from the STATE extra. */
    public enum State { Preparing, Playing, Paused, Stopped }

    /** Whether the service holds audio focus. */
    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String TAG = "AudioService";

    public static final String ACTION_PLAY = "com.gallabex.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.gallabex.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.gallabex.audio.action.STOP";
    public static final String ACTION_SKIP = "com.gallabex.audio.action.SKIP";
    public static final String ACTION_PREVIOUS = "com.gallabex.audio.action.PREVIOUS";
    public static final String ACTION_REWIND = "com.gallabex.audio.action.REWIND";
    public static final String ACTION_URL = "com.gallabex.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.gallabex.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.gallabex.audio.action.PLAY_IF_PAUSED";

    public static final String EXTRA_TRACK_INDEX = "com.gallabex.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.gallabex.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.gallabex.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.gallabex.extra.TITLE";
    /**
     * The prefix plus "broadcast.PLAYLIST_NOT_LOADED" forms the action the service listens for
     * while it waits for a list.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.gallabex.extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * Holds a PendingIntent that the service sends to ask the playlist manager to load the list.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.gallabex.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.gallabex.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.gallabex.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.gallabex.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.gallabex.extra.ERROR_MESSAGE";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and EXTRA_PLAYER_TYPE, as set by createBroadcast.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.gallabex.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.gallabex.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.gallabex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.gallabex.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.gallabex.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' hooks; touched on the main thread only. */
    private static AudioService instance;

    /**
     * setState also copies this into the playlist's playerState, so the two stay in step only
     * while changes go through setState.
     */
    State state = State.Stopped;
    /**
     * Null while nothing is loaded; playItem makes a new one for each track and releasePlayer
     * drops it.
     */
    PlayerWrapper player;
    AudioFocusHelper focusHelper;
    FocusState focusState = FocusState.NO_FOCUS;

    /** Failed tracks in a row; a screen resets it when the user chooses what to play. */
    public int errorCount;

    private Playlist playlist;
    /**
     * May be an item outside the playlist (playUrl), which is why completion and failure compare
     * it with the playlist's current item before advancing.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** Set when a pause may be undone by regaining focus; a user's command clears it. */
    private boolean autoPlay;
    private AudioFocusRequest defaultFocusRequest;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY for a playlist the service does not hold waits here until the manager loads it. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistManagerReceiver;

    // =========================================
    // Service
    // =========================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist hooks reach the running service; onDestroy clears it only if no
        // newer instance has replaced it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        // Notification channels exist only from API 26; on older systems the channel ID is ignored
        // by NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The wait's receiver is unregistered and the player released before focus is given up, so
        // no callback reaches a half-destroyed service.
        stopWaitingForPlaylist();
        releasePlayer();
        releaseFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START only binds or starts the service; a null intent or an unknown action does nothing. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Play, pause, stop, skip, previous and rewind are compared through their getters, so
            // a subclass that renames them still dispatches; the other three actions are fixed
            // constants.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    // =========================================
    // Player callbacks
    // =========================================

    /** The state and the notification are updated before playback starts. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // State and notification change first, so screens see Playing even if starting the player
        // takes a moment.
        setState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** After the track's own hook, a track that has nothing to follow it stops the player. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // onPlayCompleted may start the next track, which replaces player with a new object; if
        // the reference is unchanged nothing was started and the service stops.
        PlayerWrapper finished = player;
        onPlayCompleted();
        if (player == finished) {
            stop();
        }
    }

    /**
     * A track that fails is reported and the next one is tried, until as many tracks as the
     * playlist holds have failed in a row.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for this track.
        return true;
    }

    // =========================================
    // Track hooks (a subclass may replace them)
    // =========================================

    protected void onSourceChanged(String source) {
        // The base version ignores the source and only tells the screens that the track changed.
        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
    }

    protected void onTrackEvent(String eventType, long startPos) {
        Log.d(TAG, "player " + getTypeId() + "/" + getSubtypeId() + ": " + eventType + " at " + startPos);
    }

    protected void onPlayStarted() {
        onTrackEvent("play", getCurrentPosition());
    }

    protected void onPlayPaused() {
        onTrackEvent("pause", getCurrentPosition());
    }

    protected void onPlayStopped() {
        onTrackEvent("stop", getCurrentPosition());
    }

    /** Moves on as the playlist's repeat and shuffle modes say; past the end nothing follows. */
    protected void onPlayCompleted() {
        onTrackEvent("complete", getDuration());
        // A standalone URL from playUrl, or a track the playlist has moved away from, does not
        // advance the list; onCompletion then stops.
        if (playlist == null || !AudioItem.same(currentItem, playlist.getCurrentItem())) {
            return;
        }
        // Taken before next() moves the index, since afterwards it could no longer tell whether
        // playback wrapped.
        boolean wasLast = playlist.getCurrentIndex() == playlist.size() - 1;
        playlist.next(Playlist.AdvanceType.END_OF_TRACK);
        // For example with three tracks, finishing index 2 and wrapping to 0 under SHUFFLE gives a
        // fresh shuffle.
        if (wasLast && playlist.getCurrentIndex() == 0
                && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Each round through a shuffled list takes a new order.
            playlist.shuffle();
            // The index is reset after shuffling so the new round starts at the new order's first
            // track.
            playlist.setCurrentIndex(0);
        }
        // A null item means next() found nothing to follow, so nothing is played and onCompletion
        // stops the service.
        if (playlist.getCurrentItem() != null) {
            playItem(playlist.getCurrentItem());
        }
    }

    // =========================================
    // Audio focus
    // =========================================

    /** Asks for lasting focus; the state becomes FOCUSED only when it is granted. */
    void requestFocus() {
        // Asking again while focused is skipped, so repeated starts do not stack requests.
        if (focusState == FocusState.FOCUSED || focusHelper == null) {
            return;
        }
        // API 26+ uses the shared AudioFocusRequest; older systems ask for focus on the music
        // stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusHelper.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseFocus() {
        if (focusState != FocusState.FOCUSED || focusHelper == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state becomes NO_FOCUS only when abandoning succeeds, so a failed abandon is
            // tried again on the next release.
            if (focusHelper.abandonFocusRequest(getFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else if (focusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** API 26+: built once, so that request and abandon share one instance. */
    AudioFocusRequest getFocusRequest() {
        if (defaultFocusRequest == null) {
            defaultFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return defaultFocusRequest;
    }

    AudioAttributes getAudioAttributes() {
        // Built anew on each call; both the focus request and every PlayerWrapper use media usage
        // with music content.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** A loss pauses; only a loss that the system will give back lets the regain resume. */
    void focusLost(boolean transientLoss) {
        // A transient loss calls pause(false), which sets autoPlay; a lasting loss calls
        // pause(true), which clears it, so focusGained will not resume.
        focusState = FocusState.NO_FOCUS;
        if (state == State.Playing) {
            pause(!transientLoss);
        }
    }

    void focusGained() {
        focusState = FocusState.FOCUSED;
        // Only a pause that left autoPlay set is undone, and only while still paused; a user's
        // pause or stop in between stays.
        if (autoPlay && state == State.Paused) {
            resume();
        }
    }

    // =========================================
    // Commands
    // =========================================

    /**
     * Plays TRACK_INDEX of the playlist (-1: the current track, else the first). A paused track
     * resumes and a track already playing or preparing goes on. When PLAYLIST_ID names a list the
     * service does not hold, it asks the playlist manager to load it and plays once it arrives.
     */
    void play(Intent intent) {
        // Any explicit play is a user's choice, so a pending focus-driven resume is cancelled.
        autoPlay = false;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no PLAYLIST_ID, or with the ID of the list already held, the current playlist is
        // used directly.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent);
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // With no list or an empty one there is nothing to pick, so the request is dropped.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example with three tracks, index 5 is not valid and the current index stays; only
        // when none is set yet does it become 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        // The same track already loaded is not reloaded: a paused one resumes and a preparing or
        // playing one goes on untouched.
        if (player != null && AudioItem.same(item, currentItem)) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        playItem(item);
    }

    /** Plays the intent's data URL on its own, outside the playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        autoPlay = false;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The item sits outside the playlist, so when it ends or fails nothing follows and the
        // service stops; the URL doubles as the title when none is given.
        playItem(new AudioItem(AudioItem.Type.URL, uri.toString(), title != null ? title : uri.toString(), null));
    }

    /**
     * Pauses a playing track. A lasting pause (the user's) stays; any other is undone when audio
     * focus comes back.
     */
    void pause(boolean lasting) {
        // Only a playing track can pause; preparing or stopped states ignore the request.
        if (state != State.Playing || player == null) {
            return;
        }
        // A lasting pause clears autoPlay and any other sets it, which is what focusGained checks.
        autoPlay = !lasting;
        player.pause();
        setState(State.Paused);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        // The hook runs after the player paused, so the reported position is where playback
        // stopped.
        onPlayPaused();
    }

    /** The pause of another party (no user): regaining focus resumes it. */
    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(false);
        }
    }

    /** Like PLAY, but only while paused. */
    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            play(intent);
        }
    }

    private void resume() {
        // Resuming by any route settles the pause, so a later focus gain will not resume again.
        autoPlay = false;
        setState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Stops and releases the player, gives up focus and the foreground. */
    void stop() {
        stopWaitingForPlaylist();
        autoPlay = false;
        if (player != null) {
            // The stop hook runs before releasePlayer because getCurrentPosition needs the player
            // and its prepared state.
            onPlayStopped();
        }
        releasePlayer();
        releaseFocus();
        // Cleared before the state changes, so screens that react to Stopped already see the empty
        // text.
        setNowPlayingText("");
        setState(State.Stopped);
        // Removes the notification with the foreground state, then stopSelf ends the service,
        // whose onDestroy runs the same clean-up again harmlessly.
        stopForeground(true);
        stopSelf();
    }

    /** Plays the next track; after the last comes the first. */
    void skip() {
        if (playlist != null && playlist.size() > 0) {
            autoPlay = false;
            // MANUAL advance, as opposed to END_OF_TRACK, lets next() treat a user's skip
            // differently from a finished track.
            playlist.next(Playlist.AdvanceType.MANUAL);
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the previous track; before the first comes the last only when repeating all. */
    void previous() {
        if (playlist != null && playlist.size() > 0) {
            autoPlay = false;
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    /** Back to the start of the current track, which goes on playing or stays paused. */
    void rewind() {
        // seekTo does nothing unless the track is prepared and its player can seek, so a stopped
        // or preparing track ignores rewind.
        seekTo(0);
    }

    /** Starts the prepared player, with audio focus. */
    void startPlayback() {
        if (player == null) {
            return;
        }
        requestFocus();
        player.start();
        // A track that really starts ends the run of failures, so only failures in a row count
        // toward playFailed's limit.
        errorCount = 0;
        onPlayStarted();
    }

    // =========================================
    // Playing a track
    // =========================================

    private void playItem(AudioItem item) {
        // The old player is released before currentItem changes, so its callbacks cannot be taken
        // for the new track.
        releasePlayer();
        currentItem = item;
        player = new PlayerWrapper(getAudioAttributes(), item.type.isLiveStream(), this, this, this);
        setNowPlayingText(getCurrentTitle());
        // The state stays Preparing until onPrepared, or until playFailed stops or moves on.
        setState(State.Preparing);
        // The screens learn of the new track before preparation, so they can show it while it
        // loads.
        onSourceChanged(item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder or
                // an empty one, "a.mp3" opens as is.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                player.prepare(getAssets().openFd(path));
            } else {
                player.prepare(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open " + item.uri, e);
            playFailed();
        }
    }

    private void playFailed() {
        releasePlayer();
        // Counted before the check below: with three tracks, the third failure in a row makes
        // errorCount 3, which is not below 3, so the service stops.
        errorCount++;
        Intent error = createBroadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getCurrentTitle()));
        broadcastManager.sendBroadcast(error);
        // Only a failed playlist track moves on; a standalone URL, or a track the list has moved
        // away from, stops the service.
        if (playlist != null && errorCount < playlist.size()
                && AudioItem.same(currentItem, playlist.getCurrentItem())) {
            // END_OF_TRACK lets the playlist's repeat and shuffle modes choose the next track, as
            // when one finishes.
            playlist.next(Playlist.AdvanceType.END_OF_TRACK);
            if (playlist.getCurrentItem() != null) {
                playItem(playlist.getCurrentItem());
                return;
            }
        }
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // =========================================
    // State, broadcasts and notification
    // =========================================

    void setState(State newState) {
        // The playlist keeps its own copy so it can report the state without the service.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        // IntentFilter matching needs every category of the intent in the filter, so receivers
        // must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell this player's broadcasts from a subclass's by the type ID.
        intent.putExtra(EXTRA_PLAYER_TYPE, getTypeId());
        return intent;
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Repeated calls with the same ID replace the shown notification instead of adding a new
        // one.
        startForeground(R.id.audio_playback_notification, notification);
    }

    // =========================================
    // Waiting for a playlist
    // =========================================

    /**
     * Remembers the track, shows the intent's TITLE, and fires PLAYLIST_LOAD_INTENT. The manager
     * named by PLAYLIST_MANAGER_PREFIX hands the list to onPlaylistLoaded, or says that it could
     * not load it, which ends the wait with an error.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // A new request replaces any earlier wait, so only the latest PLAY is played when a list
        // arrives.
        stopWaitingForPlaylist();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // For example a prefix of "com.example." listens for
            // "com.example.broadcast.PLAYLIST_NOT_LOADED"; without a prefix no failure can be
            // heard.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    stopWaitingForPlaylist();
                    Intent error = createBroadcast(BROADCAST_ERROR);
                    error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playlist_not_loaded));
                    broadcastManager.sendBroadcast(error);
                }
            };
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Without a load intent the service only waits, in case the manager loads the list on its
        // own.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent can never load the list, so the wait is ended without an
                // error broadcast.
                Log.w(TAG, "Playlist load intent cancelled", e);
                stopWaitingForPlaylist();
            }
        }
    }

    private void stopWaitingForPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        // The receiver is registered only when a prefix was given, hence the null check.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void playlistArrived(Playlist arrived) {
        // A list nobody waits for, an empty one, or one with another ID is ignored and leaves the
        // current playlist alone.
        if (arrived != null && arrived.size() > 0 && pendingPlaylistId != null
                && pendingPlaylistId.equals(arrived.id)) {
            // Read before stopWaitingForPlaylist, which resets the pending index to -1.
            int index = pendingTrackIndex;
            stopWaitingForPlaylist();
            setPlaylist(arrived);
            playTrack(index);
        }
    }

    /**
     * A playlist manager loaded a playlist (called on its worker thread). A PLAY waiting for that
     * list plays it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The hook runs on the manager's worker thread, so the work is posted to the main thread,
        // where the service's fields live.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If no service is running when the post runs, the list is dropped.
                if (instance != null) {
                    instance.playlistArrived(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist from its resources (called on its worker thread,
     * with the expanded list). A PLAY waiting for that list takes it once it holds tracks.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // Same path as a load; playlistArrived's size check makes an expanded list that is still
        // empty wait.
        onPlaylistLoaded(expanded);
    }

    // =========================================
    // Queries and settings for the screens
    // =========================================

    int getTypeId() {
        // Stamped into every broadcast as EXTRA_PLAYER_TYPE and shown in the track-event log.
        return 0;
    }

    int getSubtypeId() {
        return 0;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not touch the loaded track or its state; the next play, skip or completion reads
        // the new list.
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    /** What the screens show as playing: the track's title, empty once stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The loaded track's title, or its address when it has none. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri, so a URL played without TITLE shows its
        // address.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    /** The track loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True once the track is ready: playing or paused. */
    public boolean isPrepared() {
        // A player in Preparing is not ready yet, so duration, position and seeking wait for
        // onPrepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a live stream is loaded. */
    public boolean isStreaming() {
        // Checks the loaded item, not the player, so a stream still preparing counts.
        return state != State.Stopped && currentItem != null && currentItem.type.isLiveStream();
    }

    /** False keeps a paused track paused when audio focus comes back. */
    public void setAutoPlay(boolean autoPlay) {
        // Screens use this to override what the last pause decided about resuming on regained
        // focus.
        this.autoPlay = autoPlay;
    }

    /** Seeks a prepared track that can seek, and tells the screens the new position. */
    public void seekTo(int ms) {
        // Only a successful seek is broadcast; a refused one leaves screens at their old position.
        if (isPrepared() && player.supports(PlayerWrapper.Feature.SEEK_TO)) {
            player.seekTo(ms);
            Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, screens see sequential order and no repeat.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is dropped and getRepeatMode goes on returning OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    // =========================================
    // Action strings (a subclass names its own)
    // =========================================

    public String getPlayAction() {
        // onStartCommand dispatches on these values, and a subclass that overrides them takes its
        // own action names.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    /** The next track. */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Back to the start of the current track. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }
}
