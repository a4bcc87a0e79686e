/*
 * Activity that shows a list of audio items, plays them through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. The list is either built at once from resource
 * arrays or, when expandable, loaded and expanded by the PlaylistManager service; its replies
 * arrive in PlaylistManagerReceiver, which passes the list to the player through
 * syncServicePlaylist. onStart binds both services and registers three local receivers, and onStop
 * saves the list, cancels the cache sync and undoes every binding and registration. Playback state
 * comes back through AudioServiceReceiver and the seek bar updater, while context menu groups
 * choose sound, share, download and track-info actions.
 */
package com.ixlerel.dev9333.app1051329;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The adapter built in refreshPlaylistView is given this activity, so row taps arrive in
 * onPlaylistItemClick and long presses in onPlaylistItemContextMenu, while the control strip
 * buttons all report to onClick.
 */
public class Audioplayer_1607056163_2c7cb364b9 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it, with
     * the "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resolved once in onCreate through AppUtils and then used only for the app-name fallback in
     * the shared text, both from the toolbar share action and from the context menu share entry.
     */
    int appNameId = -1;

    /**
     * Every receiver in this class is registered and unregistered through this one manager, so the
     * broadcasts they hear are the in-process ones the services send through
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The last text written to the title line by setTrackTitle. It is saved under StatusText, and
     * several handlers compare it with the no_track string to decide whether a new title may
     * replace it or whether it should be cleared.
     */
    private String statusText;
    /**
     * The play and pause buttons are kept in fields because updatePlayPauseButtons toggles their
     * visibility on every state change; the other control buttons are looked up only once to
     * attach this activity as their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * its sections from the track fields, and onSaveInstanceState reads the scroll offset of its
     * scroll view while that dialog is showing.
     */
    private View trackInfoView;

    /** Stream playback mode */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Context menu group id for the track-info entry. It has to stay apart from groups 1 to 4 and
     * 11 to 19, because onContextItemSelected switches on the group id alone to choose the action.
     */
    private static final int TRACK_INFO = 6;

    /**
     * Managed dialog ids for showDialog and removeDialog: 2 is the track-info dialog and 3 the
     * indeterminate progress dialog shown while information is fetched. onCreateDialog and
     * onPrepareDialog switch on these same values.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTRACKINFO = 3;

    /**
     * Joined with "_cache.dat" to name the file preloaded when the cache service connects, which
     * is a different name from CACHE_FILE.
     */
    private static final String CACHE_PREFIX = "Audioplayer_1607056163_2c7cb364b9";

    /**
     * Name handed to setCurrentFile on every connection of the cache service.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Holds the last real toolbar background from onToolbarSwatchReady; a swatch with -1 leaves it
     * unchanged.
     */
    private int toolbarColor;

    /**
     * Pending sound request carried across permission dialogs: the request code is 1 for ringtone,
     * 2 for notification and 3 for alarm, and the position is the row chosen. -1 in either field
     * means nothing is pending, and every decline, cancel or completed path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * Created on the first showToast call and reused afterwards.
     */
    private Toast toast = null;

    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * it is set, and it is saved and restored as NeedRefreshAction so a recreated screen keeps the
     * same menu.
     */
    private boolean needRefreshAction;

    /**
     * Tints for the control strip, recomputed by applyThemeColors. The initial values stay in use
     * only when no toolbar theme resolves and no swatch colour arrives.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Both are set from binder references in the connection callbacks. Neither is cleared by
     * onStop; audioService is cleared only in onDestroy, so it can still refer to the service
     * after an unbind.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, because onStart
     * creates and registers it and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or onStop.
     * bindRequested marks a bind call still waiting for its callback, and onStop unbinds when
     * either flag is set. cacheServiceBound plays the same role for the cache service.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;

    /**
     * Feature switches for the context menu entries. Each one is tested both when the menu is
     * built and again when its entry is chosen, so turning one off removes the entry and also
     * blocks its action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with an
     * icon or removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Looked up lazily by the setters and the helpers that use them. trackTitleView is set back to
     * null in playTrackAt and onStop, which lets updateSeekBar overwrite the title with the
     * service's now-playing text on its next run.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The visibility the next blink step applies; each step applies it and then flips it, so the
     * clock shows and hides on alternate steps.
     */
    private boolean timeBlinkVisible = false;

    /** Toggles the current time view while playback is paused */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up the clock view, so blinking before
            // any time was shown has no visible effect.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Row to play once both the list and the service exist, read from the AutoPlayTrack launch
     * extra; -1 means none. refreshPlaylistView or onServiceConnected, whichever first finds both
     * present, uses it once and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /** The track list */
    private Playlist playlist;

    /**
     * The recycler is built in onCreate, and the adapter on it is replaced or updated by
     * refreshPlaylistView; layoutManager is also used to save and restore the first fully visible
     * row.
     */
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item from the inflated menu, or null when the menu has none. The spinner helpers
     * expand or collapse its action view, and they only record the wish while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Only ever set back to null, when the cache service disconnects.
     */
    private PlaybackCache playbackCache;

    /**
     * Created with the activity, so runnables posted to it, such as the dialog swap in
     * showTrackInfo and the fallback and failure runnables, run on the thread that built the
     * screen.
     */
    private final Handler handler = new Handler();

    /**
     * Re-posts itself every 1000 ms only while the service reports playing, so pausing ends the
     * chain. It also stops once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // With no service reference the runnable ends at once and posts nothing, so the chain
            // stops there.
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                // Read once so the bar and the clock show the same value on this pass.
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position. The bar is set to -1 and the clock shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Each run schedules at most one successor, one second later, and only while
                // playback runs; a pause or stop therefore ends the chain on its next pass.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Set back to null in onStop. updateSeekBar always looks it up again, and resetSeekBar looks
     * it up when it is null.
     */
    private SeekBar seekBar;

    /**
     * When set, refreshPlaylistView and onServiceConnected play row 0 if no explicit autoplay
     * index is waiting, then clear it.
     */
    private boolean autoPlayFirst;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * The running cache sync task, kept so that onStop can cancel it before the screen goes away.
     */
    private CacheSyncTask pendingCacheTask;

    /**
     * Whether the list has to be expanded by the PlaylistManager service. It is worked out in
     * onCreate or restored from the bundle, and it decides whether onStop saves the list and
     * onRestart reloads ads.
     */
    private boolean playlistExpandable;

    /**
     * True when the refresh spinner should be showing but the menu item did not exist yet.
     * onCreateOptionsMenu shows the spinner when it finds this set, and the flag is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;

    /**
     * Sets up the screen in this order: control buttons, list view, restored state, launch extras,
     * then either a playlist load request or a list built at once, then ads, display rotation and
     * theming. The order matters, since the max age of the load request depends on the restored
     * info-dialog state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleId = R.string.Audioplayer_1607056163_2c7cb364b9_activity_title;
        setToolbarTitle(titleId);

        // The control strip is a ViewStub in the activity layout, so its buttons can only be found
        // after it has been inflated here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        
        // Prev, next, shuffle and repeat are wired to the same onClick, which tells them apart by
        // view id; a button missing from the layout is skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: it is used here without a null check, and several
        // other methods read its adapter the same way.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // -1 means not resolved yet.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean savedShowingTrackInfo = false;
        // On recreation, an info dialog that was showing or still being fetched sets
        // savedShowingTrackInfo. That value feeds the max age chosen below.
        if (savedInstanceState != null) {
            // The flag is written to the field and also kept in a local, which is folded together
            // with a pending lookup item to choose the max age below.
            boolean isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            savedShowingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                savedShowingTrackInfo = true;
            }
            // All six info fields are restored together, so a track-info dialog brought back after
            // recreation shows the same text as before.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");

            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text also goes through setTrackTitle, so the title line shows it
            // straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh-related flags are restored here. On a fresh start they are instead
            // worked out below from the resource arrays.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A null launch intent leaves autoPlayIndex at -1, so nothing plays automatically.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation. Only an AutoPlayTrack extra can start playback automatically
        // from this instance.
        autoPlayFirst = false;

        // Skipped while the manager is still loading or expanding. The result then arrives through
        // PlaylistManagerReceiver instead of starting a second request.
        if (!Audioplayer_1607056163_2c7cb364b9_PlaylistManager.isLoadingOrExpanding(this)) {
            // Worked out from the track type and file resource arrays. True means the list must
            // come from the manager; false means the arrays already give the final list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607056163_2c7cb364b9_track_types, R.array.Audioplayer_1607056163_2c7cb364b9_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = 24 * 60 * 60 * 1000; // Default to 24 hours

                if (showingTrackInfo || savedShowingTrackInfo) {
                    // A zero age limit is passed when the track info dialog was showing or being
                    // fetched before recreation.
                    maxAge = 0;
                }

                // The LOAD request names the JSON file the manager reads. Its answer comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver that onStart registers.
                Intent playlistIntent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.action.LOAD", null, this,
                        Audioplayer_1607056163_2c7cb364b9_PlaylistManager.class);
                playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1607056163_2c7cb364b9_playlist.json");
                // For example, a fresh start sends 86,400,000 here, while a screen recreated with
                // the track-info dialog open sends 0.
                playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            } else {
                // Lists that cannot expand are built synchronously from the resource arrays, using
                // the saved shuffle and repeat modes.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // The same id string is used in expandPlaylist, so a list built here and one built
                // by expansion carry the same id.
                pb.id = "Audioplayer_1607056163_2c7cb364b9/playlist_3";

                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audioplayer_1607056163_2c7cb364b9_track_files, R.array.Audioplayer_1607056163_2c7cb364b9_track_titles,
                        R.array.Audioplayer_1607056163_2c7cb364b9_track_descriptions, R.array.Audioplayer_1607056163_2c7cb364b9_track_types);
                resourceBuilder.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The built list is kept in the field before the view is refreshed, because
                // refreshPlaylistView reads the field.
                playlist = resourceBuilder.build();

                // audioService is still null during onCreate, since binding only starts in
                // onStart, so the autoplay step in refreshPlaylistView waits and
                // onServiceConnected performs it later.
                refreshPlaylistView();
            }

        } else {
            // After recreation the flags come from the bundle. Only a fresh start works them out
            // here.
            if (savedInstanceState == null) {
                // With no load started here, the refresh item is needed exactly when the list is
                // expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607056163_2c7cb364b9_track_types, R.array.Audioplayer_1607056163_2c7cb364b9_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again for an expansion begun by an earlier instance.
            if (Audioplayer_1607056163_2c7cb364b9_PlaylistManager.isExpanding(this)) {
                // showRefreshProgress only records the wish here, because the menu does not exist
                // yet; onCreateOptionsMenu then starts the spinner.
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Looked up again in onDelayedAdLoad, right before ads are loaded a second time.
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // The display can be missing, in which case the rotation stays -1.
        Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the swatch's text colour.
        applyThemeColors(-1);
    }

    /**
     * The text is stored in statusText even when the title view is missing, so saved state and the
     * no_track comparisons still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Checks storage, list, item, stream type and telephony in that order, then hands the item,
     * the list folder and the RingtoneManager type to SetRingtoneService. Every failed check ends
     * with its own long toast, and the service's reply comes back to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Setting a sound requires mounted external storage. Each failure path shows its own toast
        // and starts no service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they cannot become a sound.
                    if (!item.type.isLiveStream()) {
                        // Only the phone ringtone needs telephony, while notification and alarm
                        // sounds can be set on any device.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The intent is started, not bound, so the copy continues even if the
                            // screen stops.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeLabel throws for any type other than the three
                        // RingtoneManager constants, so callers must pass one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Same lazy lookup as setCurrentTime; a missing total-time view is ignored.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one row: moves the list cursor, hands the list to the service and sends a
     * play intent with the index. Without a service reference nothing is sent, although the cursor
     * has already moved.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The cursor moves before the item lookup so the list and the service agree on the
            // selection.
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter, not from the list, so the position must exist in what
        // the adapter currently shows.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // Nothing is sent when the adapter has no item at that position.
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The service always gets this screen's list before playing, even if it was playing
            // another one, so the index sent below refers to this list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The play intent is started before binding. A started service keeps running after
            // onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // This runs with a service reference but no live binding, for example after
            // onServiceDisconnected, or after onStart has asked to bind but before the callback.
            // The play intent is then reused as the bind intent.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                // Already bound: the bar is refreshed now, and the STATE_CHANGED broadcasts that
                // follow update it again.
                updateSeekBar();
            }
        }
    }

    /**
     * The clock view found here is the one the time blinker toggles, so this lookup also makes
     * blinking visible.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Tints the control strip. With -1 the accent comes from the toolbar theme; any other value is
     * used as the accent as given. The secondary tint is then derived from the accent.
     */
    private void applyThemeColors(int color) {
        // -1 means "derive": the accent becomes the toolbar theme's contrast colour. If no toolbar
        // theme resolves, the previous accent stays.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        
        // The secondary tint blends toolbar and accent when a toolbar theme exists, or equals the
        // accent otherwise. Shuffle and repeat use it; all other controls use the accent.
        secondaryColor = accentColor;
        // The theme is looked up a second time because the first lookup runs only on the -1 path.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // Each view is looked up again and skipped when absent, so a layout without one of the
        // controls is still tinted without errors.
        ImageView btn = (ImageView) findViewById(R.id.play);
        
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        btn = (ImageView) findViewById(R.id.pause);
        
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        btn = (ImageView) findViewById(R.id.next);
        
        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to the label strings used in the error toasts of
     * setRingtoneFromItem.
     */
    private String getRingtoneTypeLabel(int type) {
        int id = -1;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types have labels. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Called from the refresh item and when the saved list fails to load. The answer is
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide the spinner started at the
     * end of this method.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1607056163_2c7cb364b9_PlaylistManager.class);

        // An empty list with the same store name and the saved modes is registered first. The
        // manager fills it from the resource arrays whose ids follow.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audioplayer_1607056163_2c7cb364b9/playlist_3";

        pb.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();

        Playlist pl = pb.build();

        // The manager reads this static list when it handles the EXPAND action, so it must be set
        // before startService.
        Audioplayer_1607056163_2c7cb364b9_PlaylistManager.setCurrentPlaylist(pl);

        playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607056163_2c7cb364b9_track_files);
        playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607056163_2c7cb364b9_track_titles);
        playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607056163_2c7cb364b9_track_descriptions);
        playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607056163_2c7cb364b9_track_types);
        playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", "Audioplayer_1607056163_2c7cb364b9_playlist.json");
        // The expanded result is saved by the manager, so the EXPANDED handler does not save it
        // again.
        playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Starts the spinner right away, or records the wish if the menu item does not exist yet.
        showRefreshProgress();
    }

    /**
     * Binds the current list to the recycler, creating the adapter on first use, restores the
     * saved scroll row, and then makes one autoplay attempt when both the list and the service
     * exist.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler == null) {
            return;
        }

        // A null list is handed to the adapter just like a full one.
        if (playlistRecycler.getAdapter() == null) {
            PlaylistAdapter p = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607056163_2c7cb364b9);
            playlistRecycler.setAdapter(p);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring after every rebind brings back the row saved by saveScrollPosition, for
        // example by the refresh action just before an expansion.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // isSameList only counts when the service is paused: a stopped service always gets
                // the autoplay, while a paused one only gets it when it holds another list.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSameList). Autoplay fires while the service is stopped, or when it is paused
                // on a different list, but never over a list it is already playing.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrackAt(autoPlayIndex);
                }
                // Cleared even when the track was not started, so one launch intent triggers at
                // most one autoplay attempt.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                // Same rule as the explicit index, but always for the first row.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrackAt(0);
                }
            }
            // Only reached when both playlist and audioService exist. Without a service the flags
            // stay set, and onServiceConnected can honour them later.
            autoPlayFirst = false;
        }
    }

    /**
     * Shared by every instance of this screen. Shuffle and repeat choices persist across launches.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev9333.app1051329.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The repeat mode saved by setRepeatMode. This preference, not the list or the service, is
     * what getRepeatMode normally returns.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Returns null only when the preferences object is null. Otherwise an unset key gives OFF,
        // and a stored name that is not a RepeatMode makes valueOf throw.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        
        // Reached only when no preferences are available. Then the mode comes from the list, then
        // the service, then OFF.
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
     * Reads the shuffle mode saved by setShuffleMode under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.ShuffleMode defShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        String shuffleModeValue;
        String defValue = defShuffleMode.name();
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // An unset key gives SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
            // throw.
            shuffleModeValue = prefs.getString("PLAYLIST_MODE", defValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        } 
        
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        
        // As with repeat mode, the fallbacks apply only without preferences.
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
     * Applies the mode to this list and to the service's list, updates the indicator, saves the
     * choice and shows an optional toast. The menu calls it with null text, so the menu never
     * shows a toast here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders. Going back to SEQUENTIAL changes the mode but
            // not the current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is updated separately, because it can be a different object from this
        // screen's list.
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        
        // When the service holds this very list object, it was already shuffled above, and
        // hasSameOrder then compares the list with itself.
        if (current != null) {
            current.shuffleMode = shuffleMode;
            
            // The service list is reshuffled only when it does not hold the same tracks as ours,
            // or when there is no list here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !current.hasSameOrder(playlist))) {
                current.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved last, so a later getShuffleMode returns the new mode whatever the list and service
        // hold.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so getShuffleMode sees the new value at once, for
                // example in onPrepareOptionsMenu.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The three stores are updated in this order before the indicator is redrawn and the choice
     * saved, and the toast, like the shuffle toast, appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service, the list and the saved preference are all updated, so getRepeatMode returns
        // the new mode whichever source it reads.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        // The indicator is redrawn at once, without waiting for the service to report anything.
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True only when there is a service reference and it holds a list that counts as the same as
     * this one; it does not check whether anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The type and position are stored first because the result arrives in onActivityResult, where
     * only these fields say what to resume. Any answer other than positive clears them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Stored before the dialog opens, because the answer comes back later in a separate
        // callback.
        permissionRequestCode = type;
        pendingItemPosition = position;

        // The sound flow has two permission steps: this system-settings grant first, then storage
        // permission in setRingtoneWithPermission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants this app the right to change
                        // settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev9333.app1051329"));
                        // Request code 50 is the one onActivityResult waits for.
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings permission is checked again instead of reading resultCode. The
        // pending action resumes only when both type and position were recorded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                    // This call stores the same two values again and goes on to the storage
                    // permission step, so a grant here does not set the sound directly.
                    setRingtoneWithPermission(permissionRequestCode, pendingItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        // The superclass is always called, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The fields are set before asking for storage permission. onRequestPermissionsResult reads
     * pendingItemPosition after the system dialog returns.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        // Storage permission is needed because SetRingtoneService receives the item to copy; once
        // it is granted the sound is set straight away in the else branch.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one is due. Otherwise
            // permission is requested straight away under the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field because the listener runs later;
                                // the system returns it to onRequestPermissionsResult, which maps
                                // it to the sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1607056163_2c7cb364b9.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }

                });
            } else {
                // Without a rationale the request goes out at once, with the same code used as the
                // sound type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {

            // The switch maps 1 to ringtone, 2 to notification and 3 to alarm, matching the
            // context menu groups. Unknown codes do nothing, and the pending state is cleared in
            // all cases.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
            }

            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Draws the repeat indicator for a mode: OFF gets the plain icon and secondary tint, ONE_TRACK
     * the one-track icon and the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (btn != null) {
            int color = secondaryColor;
            
            // Only OFF uses the secondary tint. ONE_TRACK and ALL_TRACKS use the accent, and the
            // call after the switch overwrites any earlier filter.
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // ALL_TRACKS shares the OFF icon, so only the accent tint set after the switch
                    // tells it apart from OFF.
                    int primaryColor = ThemeUtils.getAttrColor(Audioplayer_1607056163_2c7cb364b9.this, R.attr.colorPrimary);
                    btn.setColorFilter(primaryColor);
                    color = accentColor;
                    break;

                // Returns early so the shared tint call below does not run.
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside the dialog goes to the cancel listener, so every way out reaches one of the
     * two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener) 
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Draws the shuffle indicator. SEQUENTIAL sets the shuffle icon with the secondary tint, and
     * SHUFFLE only changes the tint to the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (btn != null) {
            int color = secondaryColor;
            
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                // SHUFFLE keeps whatever icon is shown and only changes the tint.
                case SHUFFLE:
                    color = accentColor;
                    break;
                    
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the service is playing this very list. Exactly one of
        // play and pause is visible at a time.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Looked up again when the field is null, so it still works if onCreate did not find the
        // buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The check fails when the cache service is not bound, when the name is null or empty, or when
     * the file is missing on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        // For example, a cache entry with a valid file name still counts as absent while the cache
        // service is not bound.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Null is never different. Any other string differs while lastBadHtml is null or holds another
     * value.
     */
    private boolean differsFromLastHtml(String htmlStream) {
        // Used before a live-stream lookup: a stream whose uri equals lastBadHtml gets an empty
        // result instead of a new query.
        return (htmlStream != null && (!htmlStream.equals(lastBadHtml)));
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current
     * track selected when the service already plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, handing nothing to the service, only when the service list neither
        // matches the playlist field nor counts as the same list as newPlaylist. Every caller
        // assigns playlist = newPlaylist first, so both checks compare the service list against
        // the new list.
        if (audioService != null && newPlaylist != null) {
            // A service without a list takes newPlaylist directly below, with no cursor matching.
            Playlist svcPl = audioService.getPlaylist();

            if (svcPl != null) {
                Playlist.prepareSync();

                if (!svcPl.isIdentical(playlist)) {
                    if (!svcPl.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int position = svcPl.getCurrentIndex();

                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // new list, first by identity and then by URL. If it is not found, position
                    // stays -1 and the new list's cursor is left alone.
                    if (position == -1 || !AudioItem.areSame(svcPl.getItem(position), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            position = newPlaylist.indexOf(svcItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(svcItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // Guards against moving to -1 or past the end when the playing item is not in
                    // the new list.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Copied whenever the service already held a list, including the early match case,
                // so the new list shows the live playback state and not its own.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Always reached when both the service and newPlaylist are present. trackIndex is
            // reset to 0 on every hand-over, the same as every other setPlaylist call in this
            // class.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Adopts the bound service: takes the AudioService from the binder, refreshes the seek bar,
     * resumes the pause blink, reconciles the two lists, runs any pending autoplay and redraws the
     * mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is taken from the binder's serviceReference, and the null checks below
            // cover the case where that gives null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshed before the lists are reconciled, so the bar reflects what the service is
            // playing at connect time.
            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist() 
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // An empty service list counts as having none and is replaced by this screen's
                // list.
                if (pl != null && pl.size() != 0) {
                    // When the service already plays this list, the service's instance is adopted
                    // so the UI follows its cursor and state. A non-empty service list that is a
                    // different list is left untouched.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // A missing or empty service list is replaced by ours without starting
                    // playback, since autoplay is switched off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index from the launch intent takes precedence over
                // autoPlayFirst. Both are cleared once used so a later reconnect does not restart
                // playback.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Redrawn on every connect, because the fallbacks of getShuffleMode and getRepeatMode
            // can read the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy or the
            // next connection replaces it.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache service is set up before the sync task starts, so the task sees the
            // current file and the preloaded one.
            audioCacheService.setCurrentFile(CACHE_FILE);
            // The preload file name is CACHE_PREFIX plus "_cache.dat", while the current file is
            // CACHE_FILE.
            audioCacheService.preloadCacheFile(CACHE_PREFIX + "_cache.dat");
            // A new sync task runs on every connection. onStop cancels it, and its onPostExecute
            // redraws the list when any cache entry changed.
            pendingCacheTask = new CacheSyncTask();
            pendingCacheTask.activity = Audioplayer_1607056163_2c7cb364b9.this;
            pendingCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A pending cache belongs to the lost connection, so it is dropped.
            cacheServiceBound = false;
            playbackCache = null;
        }

    };

    /**
     * Handles control strip taps by view id. Play and pause go to the service as intents, prev and
     * next depend on whether the service plays this list, and the two indicators cycle their
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always replaces the service's list with this screen's list first, even when
                // the service was playing another one.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index sent is the list's current index, or 0 with no list. setPlaylist comes
                // first so the index refers to that list.
                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // Every play and bind intent in this class sends player type 0.
                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop do nothing without a service reference, and they carry no track
                // index.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev and next go through it. Otherwise only the
            // list cursor moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // Without a playing service, prev and next only move the cursor; nothing starts
                // playing until play is tapped.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL counts as on, so a tap always lands on one of the two
            // known modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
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
     * Handles toolbar and overflow items. The shuffle entries leave handled false and fall through
     * to the superclass, while the repeat entries are handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the result comes from the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when a list exists. Otherwise the superclass handles the
                // item.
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

            // On this screen this entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding so that refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;

            // Stop is handled even without a service, so the superclass never sees it.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String shareMessage = "";

                // The service's track comes first, then the list's current item, then the app
                // title. The stream URL is appended only for now-playing items.
                if (audioService != null && audioService.hasTrack()) {
                    // The no_track placeholder never becomes part of the shared text, thanks to
                    // the check below.
                    String title = audioService.getNowPlayingText();

                    if (title != null 
                            && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    // Only items with a web link add their uri, so a local file path is never
                    // shared.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }

                // When nothing else produced text, the share falls back to listening to the app
                // itself.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                // Plain text is sent through the standard send action, so the system decides which
                // apps are offered.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * An item with a title gives "title (album, artist, year)", leaving out empty parts. For
     * example, "Song", "", "Band", "1999" gives "Song (Band, 1999)". Without a title the URL is
     * used. The result is always wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        // Stays empty when there is no title and no uri, and is then wrapped in listening_to like
        // any other result.
        String message = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            message = item.title;

            if (hasAlbum || hasArtist || hasYear) {
                message += " (";

                if (hasAlbum) {
                    message += album;
                    if (hasArtist) {
                        message += ", " + artist;
                    }
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasArtist) {
                    message += artist;
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasYear) {
                    message += year;
                }

                message += ")";
            }
            // A live now-playing item also carries its URL so the shared text can be opened.
            if (item.hasWebLink()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.uri;
            }

        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            // For example, an item with no title and uri "x.mp3" gives listening_to with "x.mp3".
            message = item.uri;
        }

        return getString(R.string.listening_to, message);
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having telephony.
        return telManager == null || (telManager.getPhoneType() != 0);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes, read through the same getters that drive the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A repeat mode missing from the switch keeps OFF checked.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list options menu, keeps or removes the share and refresh items, and starts a
     * spinner that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. Without it refreshMenuItem
        // stays null and the spinner state is only recorded.
        if (needRefreshAction) {
            // The item is kept so the spinner helpers can expand or collapse its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void showRefreshProgress() {
        boolean pending = true;

        // With no menu item yet, progressWhenReady stays true and onCreateOptionsMenu shows the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item so a recreated menu does not start spinning.
        progressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * seek bar. Each step is guarded so that repeated start and stop cycles bind and register at
     * most once per cycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested stops a second bind while the first is still waiting for
        // onServiceConnected. onStop resets it, so the next onStart binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent uses the START action with player type 0, and BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null. onStop unregisters it and nulls
        // it, so start and stop cycles never register twice.
        if (audioServiceReceiver == null) {
            // The audio receiver hears state, now-playing text, position, track and error
            // broadcasts, all sent by the service through LocalBroadcastManager.
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.ixlerel.dev9333.app1051329.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
            }
        }

        // Uses whatever service reference remains from an earlier binding; onServiceConnected
        // refreshes the controls again once the new binding is live.
        updateSeekBar();
    }

    /**
     * Tears down in reverse of onStart: saves the list, cancels the cache sync, unbinds both
     * services, unregisters the receivers and clears the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saved only for expandable playlists, and not while the manager is saving or expanding,
        // which would race with that write.
        if (playlistExpandable && !Audioplayer_1607056163_2c7cb364b9_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the cache sync before views and services go away. Its onPostExecute is skipped
        // once cancelled.
        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }

        // Unbinds an established or requested connection. The bind flags are reset so onStart
        // binds again.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that has not completed yet, so a pending connection is
            // not left behind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the title view lets updateSeekBar replace the title from the service the next
        // time it runs.
        trackTitleView = null;
        // Clearing seekBar also ends the progress updater, which returns when it finds no seek
        // bar.
        seekBar = null;

        // Collapses the spinner and clears progressWhenReady, so a later menu does not start
        // spinning on its own.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour. The control strip then keeps its colour, while the
        // accent is still updated.
        boolean stateChanged = backgroundColor != -1;
        
        if (stateChanged) {
            toolbarColor = backgroundColor;
            
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        // The swatch text colour becomes the accent, even when the background was -1.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The row is saved on every pause, so refreshPlaylistView can restore it after recreation
        // or a later reload.
        saveScrollPosition();
        retainedInstance = false;
    }

    /**
     * Finishes a storage permission request begun in setRingtoneWithPermission. Codes 1 to 3 set
     * the sound for the stored row when the first result is granted; other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code tells which sound type to set. pendingItemPosition must still hold the row
        // chosen before the request.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the superclass, so no stale
        // request resumes later.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads reload on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.reloadAds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is kept for a configuration change. onPause resets it on the next
        // pause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every value onCreate restores, so a recreated screen shows the same title, track-info
     * fields, refresh state and pending lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; onCreate treats its presence as an open info
        // dialog when choosing the max age.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        // These keys must match the ones onCreate reads, including "LastBad7Html" exactly as
        // written.
        outState.putString("LastBad7Html", lastBadHtml);
        // Also decides in onCreate whether the list load asks for max age 0.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is up. Otherwise onCreate restores
        // the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The six fields are saved even when no dialog is showing, so their values also survive
        // recreation.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared checker on every call.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts the blinker that alternately hides and shows the clock; AudioServiceReceiver calls
     * this on Paused and onServiceConnected calls it for a paused current list.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Called on Playing, Preparing and Stopped, and when the strip is reset to idle.
     */
    private void stopTimeBlink() {
        // Skipped when the clock view has not been looked up yet. Visibility is forced back
        // because the blinker may have stopped mid-blink.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle;
        activityTitle = getString(R.string.Audioplayer_1607056163_2c7cb364b9_activity_title);
        
        return activityTitle;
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A read-only mount reports a different state, so it counts as not mounted and setting a sound
     * is refused.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Unlike updateSeekBar, this keeps an already found bar and leaves its maximum, enabled state
     * and the total time alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads both modes through their getters, so the indicators show the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the bar, clocks, title and play/pause buttons in line with the service. When the
     * service plays this list they show its track; otherwise the strip is reset to an idle look.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop clears seekBar. This also restarts the
        // progress chain when playback is running.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration in the same units as
                    // getCurrentPosition, so a thumb position can be passed to seekTo unchanged.
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the label only when no title view is cached yet,
                    // no status is set, or the status is the "no track" text. A stream's
                    // now-playing text is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The position variable is reused for the duration, and -1 again shows 0:00.
                    position = audioService.getDuration();
                    setTotalTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                    // Restarts the one-second updater, which had stopped when seekBar was cleared
                    // or playback paused.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // The new listener replaces the previous one, so only one seek handler is ever
                // attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, 
                            boolean fromUser) {
                        
                        // Only user drags act; progress set by code leaves the service alone.
                        if (fromUser && audioService != null) {
                            // Seeks reach the service only when it plays this list. The clock
                            // still follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // isPlaying goes through updatePlayPauseButtons, which again requires this list to
                // be current.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The title becomes the no_track text, which later handlers treat as "nothing
                // shown" and do not clear.
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the PlaylistManager to write the current list to the JSON file that onCreate later
     * loads.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.action.SAVE", null, this, 
                Audioplayer_1607056163_2c7cb364b9_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", "Audioplayer_1607056163_2c7cb364b9_playlist.json");
        // The intent carries only the file name, so the list itself is handed over through the
        // static setCurrentPlaylist before the service starts.
        Audioplayer_1607056163_2c7cb364b9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, which happens with no fully visible row, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Activity-private preferences, separate from the shared mode preferences in getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    
                    // The playback state and current index are stored only when a list exists. The
                    // scroll index is always written.
                    if (playlist != null) {
                        // playerState must be non-null on the list, because name() is called on
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // An unsaved position restores to the top.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR replies; neither reply changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev9333.app1051329.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Handles PlaylistManager replies: a loaded or expanded list replaces the screen's list and
     * goes to the service, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced below, so the check compares the service
                // list against the old list, not the one just loaded.
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Read before the loaded list is assigned. The loaded list then carries the user's
                // saved modes, not the ones it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // A null list leaves the screen's list, the service and the spinner as they were.
                Playlist pl = Audioplayer_1607056163_2c7cb364b9_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Handing the list to the service, refreshing the rows and redrawing the
                    // indicators all read the field just replaced.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is written back at once. The EXPANDED branch below
                    // does not save here, because the expand request already asks the manager to
                    // save.
                    savePlaylist();
                    
                    // This can give the service the list even when syncServicePlaylist returned
                    // early: for example, a service holding the old list is still pushed here
                    // while the new list does not count as the same list.
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    
                    // Refreshed after the hand-over, so the bar reflects the list the service now
                    // holds.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() 
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A list that could not be loaded from the saved file is rebuilt from the resource
                // arrays instead.
                expandPlaylist();

            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the load branch, worked out against the old list before it is replaced.
                boolean pushToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist pl = Audioplayer_1607056163_2c7cb364b9_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    
                    // Same rule as after a load.
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                // Runs even when no list was produced, so the refresh spinner never stays on after
                // an expansion ends.
                hideRefreshProgress();

            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_2c7cb364b9.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    /**
     * Negative positions are ignored, for example RecyclerView.NO_POSITION from a row that is
     * being removed.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Mirrors service broadcasts onto the control strip and the rows, but only while the service
     * is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored while the service is playing a different list, so
            // that list's events never alter this screen.
            boolean inPlaylist = isPlayingCurrentPlaylist();
            if (!inPlaylist) {
                return;
            }

            if ("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                
                // valueOf throws for a missing or unknown STATE extra. The sender must use a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Playing re-runs updateSeekBar, which sets the maximum and restarts the
                    // one-second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused only swaps the buttons and starts blinking; the updater stops by
                    // itself because isPlaying is false on its next run.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    // Preparing already shows the pause button and resets the clock, so the strip
                    // looks busy before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and clock through resetSeekBar before the buttons and
                    // title are updated.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared, except that the "no track" text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    default:
                }

                // Redrawn after every state change so row icons follow the new playback state.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED".equals(action)) {
                // A POSITION_CHANGED intent without SEEK_POSITION moves the bar to 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". When the service is stopped, any
                // other text is replaced by an empty title unless "no track" is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);

            } else if ("com.ixlerel.dev9333.app1051329.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev9333.app1051329.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line and becomes statusText, so it is saved
                // and restored like any other title.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action; an invalid position or no list gives an empty menu.
     */
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group id selects the action and item id stores the row position, which
                // onContextItemSelected reads back.
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header and no track-info entry, but the sound and
                // share entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony. Notification and alarm sounds do
            // not need it.
            if (ringtoneAllowed && hasTelephony()) {
                // Groups 1, 2 and 3 double as permission request codes, so they must keep matching
                // the switch in onRequestPermissionsResult.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // Group 4 shares the row through describeItem.
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action for a context menu entry. The group id picks the action, the item id gives
     * the row, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the playlist position and group ids carry the action, as set in
        // onCreateContextMenu.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent = null;

        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 are also the permission request codes, mapped to ringtone,
            // notification and alarm. The system write-settings grant is checked first, then
            // storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // The text comes from describeItem, and when it is empty the app name is used instead,
            // as in the toolbar share.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = describeItem(audioItem);
                            
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only stores the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog, which the framework calls on every showDialog.
            case TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTRACKINFO);
                    }
                }
                break;

            // Group 11 downloads a file-based item and plays it when the download completes. Live
            // streams and items that cannot be downloaded are ignored.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent and the load one below from
                        // replacing each other. PendingIntents that differ only in extras with the
                        // same request code would be treated as one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the row index, player type 0, the list id, the
                        // manager's action prefix and, when set, the title.
                        Intent playIntent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1607056163_2c7cb364b9_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TITLE", title);
                        }

                        // The LOAD intent travels inside the play intent as a PendingIntent of its
                        // own.
                        Intent loadIntent = Audioplayer_1607056163_2c7cb364b9_PlaylistManager.createLoadIntent(this, "Audioplayer_1607056163_2c7cb364b9_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // The play intent is wrapped so playback starts once the download
                        // finishes. If it cannot be created, the download is not started.
                        PendingIntent pendingAction = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingAction != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the call goes direct. Otherwise the
                                // same request goes out as a DOWNLOAD intent with autoplay set.
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingAction);
                            } else {
                                intent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT", pendingAction);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;

            // Group 12 downloads without autoplay and applies the same live-stream and
            // downloadable checks as group 11, but builds no PendingIntent.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens, unlike download
            // and delete, which fall back to an intent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, just as a tap does.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Pause and stop act only when the service plays this list and the row can be
                    // selected.
                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Group 17 follows the same rule as pause, but sends the stop action.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Group 18 rewinds the current row or clears a row's cached size, then redraws the
            // rows when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrent && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Rewinds only when the item belongs to the list the service plays. The
                        // cached size is zeroed in both branches whenever the cache service is
                        // bound.
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                        
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Like the download groups, delete falls back to a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                // Unknown groups are left to the superclass.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        
        // The track info fetch is cancelled and its item cleared so no result tries to show a
        // dialog on a destroyed activity.
        TrackInfoTask tempTrackInfoTask = trackInfoTask;
        if (tempTrackInfoTask != null) {
            tempTrackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackItem = null;
        // Cleared before super so later callbacks see no service.
        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Contents of the track-info dialog. The lookup callbacks and fillTrackInfo write them,
     * onPrepareDialog shows them, and the saved-state methods carry them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from just before the info dialog is shown until OK or cancel. It controls whether
     * onPrepareDialog fills the view and whether a recreated screen loads with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's description area. It is reset to 0 for every new result,
     * saved while the dialog shows, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. It is set from the context menu and cleared by a
     * result, a failure, a cancel or onDestroy.
     */
    AudioItem gettingTrackItem;

    /**
     * The running fetch: a Downloader, AssetInfoTask or UrlTask, kept so the progress dialog's
     * cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Saved and restored under the LastBad7Html key. A live item whose uri equals it gets an empty
     * result without a query, and volatile makes a write from another thread visible to the next
     * read.
     */
    volatile String lastBadHtml;

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {

        // The task and pending item are cleared at once. The dialog swap is posted to the handler
        // created with the activity, so it runs on that thread's queue.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTRACKINFO);
                    fillTrackInfo(item, result);
                    // Every new result opens the dialog at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    differsFromLastHtml(item.uri);
                }

            });
        }
    }

    /** The lookup has ended: no task runs and no item waits to be looked up. */
    private void clearTrackInfoTask() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** The info dialog of a new lookup opens at its top. */
    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Shows a live stream's status: called by the lookup's status listener. */
    static void showTrackInfo(Audioplayer_1607056163_2c7cb364b9 player, AudioItem item, DownloadResult result) {
        player.showTrackInfo(item, result);
    }

    /** Clears the lookup: called by the lookup's result listeners. */
    static void clearTrackInfo(Audioplayer_1607056163_2c7cb364b9 player) {
        player.clearTrackInfoTask();
    }

    /**
     * Refreshes the views that show the track beside the info dialog: this player has none, as
     * the dialog's own views are filled from the fields in onPrepareDialog.
     */
    static void refreshTrackViews(Audioplayer_1607056163_2c7cb364b9 player) {
    }

    /** Prepares the info dialog for a new lookup: called by the lookup's result listeners. */
    static void prepareTrackDialog(Audioplayer_1607056163_2c7cb364b9 player) {
        player.resetTrackInfoScroll();
    }

    /**
     * Writes all six dialog fields from a live item and its stream status. A null result, or the
     * very instance DownloadResult.empty() returns (compared with !=), leaves only the item's
     * title and description.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;

        // The line separator comes from the platform, so each line of the summary ends the same
        // way as the title break.
        if (result != null && result != DownloadResult.empty()) {
            final String newline = System.getProperty("line.separator");

            // With a stream title the heading gets two line breaks and that title. For example,
            // "Radio" and "Song" give "Radio", a blank line, then "Song".
            trackTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle()
                    : item.title;

            // The summary has one line each for online state, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // Without a result the Shoutcast section is hidden by onPrepareDialog, because the
            // field is empty.
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;

        // Live items have no tag data, so artist, album and year are always blank and their
        // sections are hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for later
     * filling, and the progress dialog cancels a running fetch when dismissed with back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent, since the AlertDialog supplies the container through
                // setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                d = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation asks
                                // for the normal 24-hour max age.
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
                break;

            case DIALOG_GETTRACKINFO:
                // Indeterminate, because the fetch reports no progress; only its cancel listener
                // ends it early.
                d = new ProgressDialog(this);
                ((ProgressDialog) d).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) d).setIndeterminate(true);
                ((ProgressDialog) d).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner clears the fetch state only when a task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTRACKINFO);
                        }
                    }

                });
                break;

            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Prepare track info if possible, after the dialog is created
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            // For example, a live item with no tags shows only the title, the Shoutcast summary
            // when present, and the description.
            case DIALOG_TRACKINFO:

                // Each section is hidden when its value is null or empty, so the dialog shows only
                // fields that have data.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A null or empty title falls back to track_has_no_title rather than
                        // hiding the section.
                        text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // The Shoutcast section shows the multi-line summary built in fillTrackInfo.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // Only the description branch restores trackInfoScrollY, so a dialog
                            // without a description opens at the top.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {

                                // Posted so the scroll happens after the new text is laid out.
                                // Scrolling earlier would be clamped to the old height.
                                scrollview.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Runs each time the progress dialog is shown and starts the matching fetch:
            // Downloader for live streams, AssetInfoTask for assets and UrlTask otherwise. Each
            // one is stored in trackInfoTask so cancel and onDestroy can stop it.
            case DIALOG_GETTRACKINFO:
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live item is queried only when its URL differs from lastBadHtml. A
                        // match shows the dialog with an empty result and does no network work.
                        if (differsFromLastHtml(item.uri)) {

                            gettingTrackItem = item;
                            Downloader task = new Downloader(new Audioplayer_1607056163_2c7cb364b9_StreamStatusListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            // For a stream that matches lastBadHtml, the empty result still opens
                            // the info dialog with the item's title and description.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoListener tagListener = new Audioplayer_1607056163_2c7cb364b9_TrackTagsListener(this, item);

                        // Assets are read from inside the app's package, and other items are read
                        // from their uri.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(tagListener);
                            trackInfoTask = task;
                            try {
                                final String assetPath;
                                
                                final String url = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                
                                // Asset items are resolved inside the playlist folder. For
                                // example, folder "music" and URL "a.mp3" open "music/a.mp3". An
                                // empty folder uses the URL alone.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + url;
                                } else {
                                    assetPath = url;
                                }
                                
                                // openFd only works on assets stored uncompressed; a compressed
                                // asset throws an IOException and takes the fallback below.
                                final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                
                                task.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                // The lookup state is cleared at once, and the fallback runnable
                                // is posted so it runs after onPrepareDialog has returned.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Audioplayer_1607056163_2c7cb364b9_PlaylistInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Any other file-based item is looked up by its uri.
                            final UrlTask task = new UrlTask(tagListener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later pass of the
                    // handler instead of from inside onPrepareDialog, and the lookup reported failed.
                    if (handler != null) {
                        handler.post(new Audioplayer_1607056163_2c7cb364b9_TrackInfoFailure(this));
                    }
                }
                break;
                
                default:
        }
    }

    /** Brings the cache state of the playlist items in line with the cached files and the player */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set by cacheServiceConnection before execute. Both the background pass and onPostExecute
         * read the screen's list and services through it.
         */
        Audioplayer_1607056163_2c7cb364b9 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean cacheChanged = false;

            // Precondition: activity must be assigned before execute(). It is dereferenced here
            // without a null check. Nothing is done until both a playlist and a bound cache
            // service exist.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return cacheChanged;
            }

            // Read once per run, so a preference change made during the pass takes effect on the
            // next sync.
            boolean downloadEnabled = PreferenceFlags.isCachingEnabled();
            boolean autoDownload = PreferenceFlags.isQueuedDownloadEnabled();

            // With a service the pass also fixes play states; without one only download flags are
            // checked.
            if (activity.audioService != null) {
                boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, sameList is false. Every PLAYING or
                // STREAMING entry is then downgraded below, and the current-item block at the end
                // never runs.
                AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                // The loop checks isCancelled() on each pass, so cancelling from onStop ends it
                // between items rather than after the whole list.
                for (int i = 0, e = activity.playlist.size(); i < e && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;

                        boolean isCurrentItem = item.isSameItem(currentItem);

                        // Items the cache service does not know are skipped by the cache checks;
                        // the current-item step below can still give them a play state.
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(url);
                            if (cache.downloaded) {

                                // The downloaded flag survives only when downloads are enabled and
                                // the cached file still exists on disk. Otherwise it is cleared.
                                if (!(downloadEnabled && activity.isCachedFilePresent(cache.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    cacheChanged = true;
                                } 
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (downloadEnabled && activity.isCachedFilePresent(cache.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cache.state;

                            // Queued items start only with auto-download on, and never for live or
                            // non-downloadable items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrentItem)) {
                                // A play state left on a row that is not the playing list's
                                // current item becomes STOPPED.
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // Runs after the checks above, so the live play state of the current item
                        // overrides whatever state they set.
                        if (sameList && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING; 
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // When the service is neither playing nor paused, the current
                                // item's state is left as the checks above set it.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(url, state);
                            cacheChanged = true;
                        }
                    }
                }
            } else {
                // Without a service only the downloaded-flag reconciliation runs. Play states are
                // not touched because nothing is known to be playing.
                for (int i = 0, e = activity.playlist.size(); i < e && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    
                    if (item != null) {
                        String url = item.uri;

                        // Items the cache service does not know are skipped.
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(url);
                            
                            if (cache.downloaded) {

                                if (downloadEnabled && activity.isCachedFilePresent(cache.fileName)) {
                                    // The continue statements skip the cacheChanged assignment, so
                                    // the adapter is redrawn only when an entry really changed.
                                    continue;
                                }

                                activity.audioCacheService.setItemDownloaded(url, false);
                                
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (downloadEnabled && activity.isCachedFilePresent(cache.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            cacheChanged = true;
                        }
                    }
                }
            }

            // True when at least one entry changed, which tells onPostExecute to redraw the rows.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never touches the views, because onStop may already have torn the
            // screen down.
            if (isCancelled() == false) {
                // Redraws only when something changed and the recycler still exists.
                if (result && activity.playlistRecycler != null) {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
