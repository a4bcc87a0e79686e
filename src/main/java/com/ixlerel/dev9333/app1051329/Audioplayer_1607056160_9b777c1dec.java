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
 * The activity is its own click listener for the transport buttons and also the PlaylistAdapter's
 * listener for row taps and row context menus, so onClick, onPlaylistItemClick and
 * onPlaylistItemContextMenu below are the entry points for every user action on the controls and
 * the list.
 */
public class Audioplayer_1607056160_9b777c1dec extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ------------------Constant variables-----------------------
    // bundle keys
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * These keys name the values that onSaveInstanceState writes and onCreate reads back. Changing
     * a key in one place but not in the other silently loses that value when the activity is
     * recreated, for example on rotation.
     */
    private static final String BUNDLE_LAST_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Restoring this flag lets a refresh animation that was running before recreation start again
     * once onCreateOptionsMenu has found the refresh item.
     */
    private static final String BUNDLE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    // sound types
    private static final int RINGTONE = 1;
    /**
     * Sound types go to SetRingtoneService as the RINGTONE_TYPE extra and are turned into labels
     * by getSoundTypeLabel. They are a different set of numbers from the permission request codes:
     * ALARM is 4 while PERMISSION_REQUEST_ALARM is 3. setSoundWithPermission and
     * onRequestPermissionsResult translate one into the other, so the two sets must not be
     * swapped.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;
    // permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Each request code serves both as the stored pendingRequestCode and as the requestCode handed
     * to requestPermissions. This lets onRequestPermissionsResult tell which sound type was being
     * set when the answer arrives.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettings;
     * onActivityResult matches it to resume setting the sound.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Delay in milliseconds between runs of progressUpdater, which is the delay passed to
     * postDelayed; at 1000 the seek bar and time text advance once per second while playing.
     */
    private static final int REFRESH_RATE = 1000;
    /**
     * View ids are looked up lazily by setTrackTitle, setCurrentTime and setTotalTime and colored
     * by applyThemeColors.
     */
    private static final int TRACK_TITLE_VIEW = R.id.track_title;
    private static final int CURRENT_TIME_VIEW = R.id.time_current;
    private static final int TOTAL_TIME_VIEW = R.id.time_total;
    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids for context menu items. The item id of each entry is the track position, and
     * onContextItemSelected reads it back with getItemId. onPlaylistItemContextMenu adds
     * TRACK_INFO and the four MENU_GROUP entries, and onContextItemSelected also handles the other
     * ids listed here.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD = 11;
    private static final int ADD_TO_CACHE = 12;
    private static final int REMOVE_FROM_CACHE = 13;
    private static final int PLAY_IN_LIST = 14;
    private static final int PLAY_SELECTED = 15;
    private static final int PAUSE_CMD = 16;
    private static final int STOP_CMD = 17;
    private static final int RESET_CMD = 18;
    private static final int REMOVE_DOWNLOAD = 19;
    // dialogs
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_INFO_PROGRESS = 3;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // ---------------Internal variables------------------------
    int appNameId = -1;
    // intent variables
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    // player type
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, so a new message replaces the text
     * of the one already on screen instead of creating another toast.
     */
    private Toast toast = null;
    // color stuff
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * The manager for local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    // audio service connection
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * After binding, the connection brings the screen in line with the service. It refreshes the
     * seek bar, restarts the blinker if this playlist is paused, shares playlists with the
     * service, and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service is reached through the binder's reference; audioService is checked for
            // null before it is used below.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist exchange below, so the seek bar and buttons reflect
            // whatever the service was already doing.
            updateSeekBar();

            // When the service is paused on this activity's playlist, the current time starts
            // blinking as it does for a live pause.
            if (audioService != null && isPlayingCurrent()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service receives this activity's playlist with auto-play off. A service
            // already holding the same playlist instead keeps its own instance, which this
            // activity and the adapter then adopt, so both share one current index and order. A
            // different playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // From here on playlist and the service playlist are the same object;
                        // setShuffleMode relies on this when it compares their order.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // An AutoPlayTrack extra takes precedence over autoPlayFirst. Both are cleared
                // after use, so a reconnect does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons are redrawn because getShuffleMode and getRepeatMode can fall back to the
            // service's modes, which only became available now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, and the next onStart
            // binds again because serviceBound is false.
            serviceBound = false;
        }
    };
    // cache service connection
    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    /**
     * On connecting, the cache service is pointed at its files and a CacheSyncTask is started to
     * reconcile the cache state of each playlist item.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The first call sets the cache file the service uses and the second preloads this
            // player's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCacheFile("Audioplayer_1607056160_9b777c1dec_cache.dat");
            // A new task is created for each connection because an AsyncTask can be executed only
            // once; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1607056160_9b777c1dec.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service reference itself stays set; only the flag and the playback cache
            // are cleared.
            playbackCache = null;
        }
    };
    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // other components
    private CacheSyncTask cacheSyncTask;
    // track info
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog. It is saved with the instance
     * state and reapplied in onPrepareDialog, and prepareTrackInfoDialog resets it to 0 for new
     * info.
     */
    int trackInfoScrollY;
    // track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // track info
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so after recreation the
     * progress dialog can start the lookup again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; the progress dialog's cancel and onDestroy cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasHtmlChanged against a stream uri to decide whether to ask the stream for its
     * status again. volatile makes a write from another thread visible to the UI thread that reads
     * it.
     */
    volatile String lastBadHtml;
    // playlist manager stuff
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    // boolean state variables
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    // View variables
    private MenuItem refreshItem;
    /**
     * The activity's playlist. It may become the very object the service holds, after
     * onServiceConnected or a playlist broadcast.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackCache playbackCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    // context menu and action flags
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * The last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * tell a real title from the placeholder, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Bound to the thread that constructs the activity. Track-info results and fallbacks are
     * posted to it so the dialog calls run there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    // auto-play
    private int autoPlayTrack = -1;
    /**
     * Toggles the current-time view on each tick while paused. stopTimeBlink must run on leaving
     * pause, or the time could stay invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The visibility is applied first and the flag flipped after, so consecutive ticks
            // alternate between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Reposts itself on the seek bar every REFRESH_RATE milliseconds while the service is playing
     * and stops once it is not. updateSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // get progress and show it
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means no position is known, and the time text then shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Checked after the update, so the final tick after playback ends still shows
                    // the last position before the chain stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_RATE);
                    }
                }
            }
        }
    };

    /**
     * Lowercasing "Audio" and appending "_event" always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stopping the blinker is not enough, because it may have stopped on an invisible tick;
     * forcing VISIBLE keeps the time from staying hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initiate playlist expansion.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1607056160_9b777c1dec_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audioplayer_1607056160_9b777c1dec/playlist_0";
        pb.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        // The manager's current playlist is set before startService, so the builder's id, modes
        // and owner class are in place before the expand intent is sent.
        Audioplayer_1607056160_9b777c1dec_PlaylistManager.setCurrentPlaylist(pb.build());
        expand.putExtra(
                "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1607056160_9b777c1dec_track_files);
        expand.putExtra(
                "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1607056160_9b777c1dec_track_titles);
        expand.putExtra(
                "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1607056160_9b777c1dec_track_descriptions);
        expand.putExtra(
                "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1607056160_9b777c1dec_track_types);
        expand.putExtra(
                "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607056160_9b777c1dec_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        expand.putExtra(
                "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * Save the current playlist
     */
    private void savePlaylist() {
        Intent save = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1607056160_9b777c1dec_PlaylistManager.class);
        save.putExtra(
                "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607056160_9b777c1dec_playlist.json");
        Audioplayer_1607056160_9b777c1dec_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Build the "listening to" text for a track
     */
    private String describeNowPlaying(AudioItem item) {
        String s = "";
        if (item != null) {
            String song = item.title;
            if (song != null && song.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean w_album = album != null && album.length() > 0;
                boolean w_artist = artist != null && artist.length() > 0;
                boolean w_year = year != null && year.length() > 0;
                // Example: title "Song", empty album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; album "Live" with no artist or year gives "Song (Live)".
                if (w_album || w_artist || w_year) {
                    song += " (";
                    if (w_album) {
                        song += album;
                        if (w_artist) {
                            song += ", " + artist;
                        }
                        if (w_year) {
                            song += ", " + year;
                        }
                    } else if (w_artist) {
                        song += artist;
                        if (w_year) {
                            song += ", " + year;
                        }
                    } else if (w_year) {
                        song += year;
                    }
                    song += ")";
                }
                // The title is non-empty at this point, so a web link uri always follows the title
                // after one space.
                s = item.hasWebLink() ? ((song.length() > 0) ? song + " " : song) + item.uri : song;
            } else {
                // A null item, or one with neither title nor uri, leaves s empty, so the formatted
                // string holds only the listening_to text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Set a sound from a track, asking for the storage permission first if needed
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // Stored before any dialog or request, because the answer arrives in a later callback that
        // only has these fields to work from.
        pendingRequestCode = type;
        pendingItemPosition = trackIndex;
        // check if we have permission
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Yes sends the permission request with pendingRequestCode as its code,
                        // and the pending values stay set until onRequestPermissionsResult. No,
                        // any other button and cancel all drop them.
                        switch (id) {
                            // No
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            // Yes
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1607056160_9b777c1dec.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };
                // The rationale dialog appears only when the system reports that an explanation
                // should be shown, typically after an earlier refusal; otherwise the request goes
                // straight to the system.
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No. Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Request codes map to sound types here: 1 to RINGTONE (1), 2 to NOTIFICATION (2),
                // 3 to ALARM (4). Any other code sets nothing, but the pending values are still
                // cleared.
                case PERMISSION_REQUEST_RINGTONE:
                    setSoundFromTrack(trackIndex, RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setSoundFromTrack(trackIndex, NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setSoundFromTrack(trackIndex, ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Show track info in a dialog
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing here means that a lookup which ends the normal way no longer counts as pending
        // when state is saved.
        clearTrackInfoTask();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_INFO_PROGRESS);

                    String shoutcastInfo;
                    // A null result, or the very object DownloadResult.empty() returns, counts as
                    // no stream data: only the item title and description are shown and the stream
                    // section stays hidden.
                    if (result != null && result != DownloadResult.empty()) {
                        String br = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title is the item title, a
                        // blank line, and then the song title; otherwise it is the item title
                        // alone.
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                                ? item.title + br + br + result.getSongTitle() : item.title;
                        // Builds one line each for online or offline (any nonzero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, joined with the platform line separator.
                        shoutcastInfo = getString(
                                        result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) + br
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners),
                                Integer.valueOf(result.uniqueListeners)
                        ) + br
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                                + br
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                                + br
                                + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so that values from an earlier tag lookup
                    // are not shown alongside this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Order matters here: the old dialog is removed so onCreateDialog inflates
                    // fresh views, the scroll is reset to the top, and showingTrackInfo is set
                    // before showDialog because onPrepareDialog fills the views only while it is
                    // true.
                    refreshTrackInfoViews();
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * The track-info lookup is over: no task runs and no item waits for its info.
     */
    private void clearTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The info just set is shown in a freshly built dialog, not in views left from earlier info.
     */
    private void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The info dialog about to open shows its description from the top.
     */
    private void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // The track-info callbacks (StreamStatusListener to TrackInfoFailure) reach the player
    // through these.
    static void showTrackInfo(Audioplayer_1607056160_9b777c1dec player, AudioItem item, DownloadResult result) {
        player.showTrackInfo(item, result);
    }

    static void clearTrackInfo(Audioplayer_1607056160_9b777c1dec player) {
        player.clearTrackInfoTask();
    }

    static void refreshTrackViews(Audioplayer_1607056160_9b777c1dec player) {
        player.refreshTrackInfoViews();
    }

    static void prepareTrackDialog(Audioplayer_1607056160_9b777c1dec player) {
        player.prepareTrackInfoDialog();
    }

    /**
     * Display a dialog asking the user to grant a permission
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the play and pause buttons
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Even while the service is playing, the pause button shows only if the service plays this
        // activity's playlist; otherwise play is shown. Exactly one of the two buttons is visible
        // after the call, when both exist.
        isPlaying = isPlaying && isPlayingCurrent();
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
     * Whether the cached file exists on the storage
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as changed.
     */
    private boolean hasHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Request a permission to modify the system settings, version 23+ only
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingItemPosition = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    // No
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    // Yes
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry
                        // instead of a list of apps.
                        intent.setData(Uri.parse("package:com.ixlerel.dev9333.app1051329"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Show a toast message
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Made once with an empty text; setText then puts the real message in before each
            // show.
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
     * Set the colors of the player controls
     */
    private void applyThemeColors(int newAccentColor) {
        // If no toolbar theme is found either, the accent color keeps its previous value.
        if (newAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }
        // tintColor equals the accent unless a toolbar theme exists to derive an inactive color
        // from.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(TRACK_TITLE_VIEW);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(CURRENT_TIME_VIEW);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(TOTAL_TIME_VIEW);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * Set a sound file from a track. Notify the user if they are trying to do
     * something unexpected
     */
    private void setSoundFromTrack(int trackIndex, int type) {
        boolean sdcardPresent = isStorageMounted();
        if (sdcardPresent) {
            // check if we have a valid playlist
            if (playlist != null) {
                // check if we have a valid track
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // check if the track can be set as ringtone
                    if (item.type.isLiveStream()) {
                        // unable to set a live stream
                        String typeName = getSoundTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && (type == RINGTONE)) {
                        // unable to set ringtone on Wi-Fi only devices
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // start setting the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The folder is passed with the item because item uris may be relative to
                        // the playlist folder, as the asset path in onPrepareDialog shows.
                        intent.putExtra(
                                "com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_ITEM",
                                item
                        );
                        intent.putExtra(
                                "com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_TYPE",
                                type
                        );
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast, received by
                        // SetRingtoneReceiver.
                        startService(intent);
                    }
                } else {
                    // unable to get the AudioItem
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist!
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            // device does not have external storage
            String typeName = getSoundTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Change the total time indicator
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(TOTAL_TIME_VIEW);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Start the service to play a track
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter, so a missing adapter or an invalid index makes the
        // call stop after setting the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this activity's playlist first, so the TRACK_INDEX extra refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing titleView makes updateSeekBar, which checks titleView == null, take the
                // title again from the service's now-playing text.
                if (titleView != null) {
                    titleView = null;
                }
                // startService alone does not give a reference, so an unbound activity also binds
                // with the same intent, and onServiceConnected then refreshes the screen.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Change the time indicator
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(CURRENT_TIME_VIEW);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The name for the current sound type
     */
    private String getSoundTypeLabel(int type) {
        int string;
        switch (type) {
            case RINGTONE:
                string = R.string.ringtone;
                break;
            case NOTIFICATION:
                string = R.string.notification_sound;
                break;
            case ALARM:
                string = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(string);
    }

    /**
     * Change the status text
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(TRACK_TITLE_VIEW);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as a row no longer bound to the list, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setSoundFromTrack.
            if (showRingtoneMenu
                    && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607056160_9b777c1dec_activity_title);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The theme name "material" is passed to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The result code is not used; the permission is checked directly, because the
                // settings screen decides the outcome.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingItemPosition != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrent guarantees audioService is non-null before the previous action
                // is read from it.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so pressing the button then
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode newMode;
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Example: from OFF one press gives ONE_TRACK, a second gives ALL_TRACKS, a third
                // returns to OFF; each step shows its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                String message;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means the item did not
        // come from that menu, so it goes to super.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // track info
            case TRACK_INFO:
                // Only records the item and opens the progress dialog; onPrepareDialog then starts
                // the lookup that fills the info dialog.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_INFO_PROGRESS);
                    }
                }
                break;
            // ringtone
            case MENU_GROUP_RINGTONE:
                // The show flags are checked again, and the write-settings permission comes first,
                // then storage. Both steps carry the request code and position forward.
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            // notification sound
            case MENU_GROUP_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            // alarm sound
            case MENU_GROUP_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            // share
            case MENU_GROUP_SHARE:
                if (showShareMenu) {
                    // Only one of intent and error ends up set; error 0 means no error.
                    Intent intent = null;
                    int error = 0;
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(index);
                        if (audioTrack != null) {
                            String currentInfo = describeNowPlaying(audioTrack);
                            // describeNowPlaying wraps its text in listening_to, so this fallback
                            // to the app name applies only if that result is empty.
                            if (currentInfo.length() == 0) {
                                currentInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            final String shareText = currentInfo;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }
                    if (error != 0) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // download, then play
            case DOWNLOAD:
                // Downloads the track through the cache and plays it afterwards. The play intent,
                // with track index, playlist id, manager prefix, title and a PendingIntent that
                // reloads the saved playlist, is wrapped in a PendingIntent the cache fires once
                // the download finishes. Live streams and tracks that are not downloadable are
                // skipped.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The request code keeps this PendingIntent apart from others.
                        // PendingIntents whose intents differ only in extras count as the same one
                        // when their request codes match, and with flags 0 the existing one would
                        // be returned with its old TRACK_INDEX.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        // create regular play intent
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // the service must be able to recover the playlist
                        playIntent.putExtra(
                                "com.ixlerel.dev9333.app1051329.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1607056160_9b777c1dec_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TITLE", title);
                        }
                        // add load intent so we can retrieve a playlist later
                        Intent loadIntent = Audioplayer_1607056160_9b777c1dec_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1607056160_9b777c1dec_playlist.json");
                        // The load intent lets the service get the playlist back from the JSON
                        // file when it no longer holds it in memory.
                        PendingIntent load = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_LOAD_INTENT", load);
                        // A null PendingIntent is reported as being unable to start the audio
                        // service.
                        PendingIntent autoPlay = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (autoPlay != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes by intent, with AUTOPLAY true and the PendingIntent as an
                            // extra.
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT",
                                        autoPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing it, directly through a bound cache service or by
            // intent with AUTOPLAY false.
            case ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Live streams and tracks that are not downloadable are filtered out
                        // above, as for DOWNLOAD.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(track.uri);
                        }
                    }
                }
                break;
            // Cancelling a download works only through a bound cache service; there is no intent
            // path here.
            case REMOVE_FROM_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both play entries play the row's track.
            case PLAY_IN_LIST:
            case PLAY_SELECTED:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays, so commands on other rows are ignored.
            case PAUSE_CMD:
                if (audioService != null
                        && playlist != null) {
                    // Both conditions are needed: the same index in another playlist would name a
                    // different track.
                    boolean selectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_CMD:
                if (audioService != null
                        && playlist != null) {
                    boolean selectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a track's progress. The playing current track also seeks to 0, and the cached
            // item size is set to 0 when the cache service is bound. The list is redrawn only if
            // something changed.
            case RESET_CMD:
                if (audioService != null
                        && playlist != null) {
                    boolean changed = false;
                    boolean selectedPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (selectedPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The seek runs before the size reset so the player restarts from the
                        // beginning.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's downloaded copy, directly when the cache service is bound and
            // otherwise by a DELETE intent.
            case REMOVE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when its checks did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set title
        setToolbarTitle(R.string.Audioplayer_1607056160_9b777c1dec_activity_title);
        // layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub, and the stub is hidden when inflation
        // yields nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it instead of
            // assigning a new one.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These buttons may have been cached earlier; either way each button is wired to onClick.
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
        // list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is found without a null check and used right away, so the layout must contain
        // the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean savedShowingTrackInfo = false;
        // Resolved only while still -1.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        // saved instance state
        if (savedInstanceState != null) {
            // Restores the track-info dialog state, the action-item flags and the title.
            // onPrepareDialog uses these values when the system brings back an open dialog.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_HTML);

            // A saved pendingItem means a lookup was in progress, which later sets the playlist's
            // max age to 0.
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // A restored title is shown straight away, before any service connection arrives.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        // activity intent
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is missing; onServiceConnected or refreshList starts this track
            // once the playlist and service are ready.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // load playlist
        autoPlayFirst = false;
        // When the manager is idle, this activity decides how to get the playlist. When it is
        // already loading or expanding, the activity only waits for the broadcast with the result.
        if (!Audioplayer_1607056160_9b777c1dec_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability depends on the track type and file arrays; it is stored so onStop
            // saves the playlist and onRestart reloads ads.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audioplayer_1607056160_9b777c1dec_track_types,
                    R.array.Audioplayer_1607056160_9b777c1dec_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh action in the options menu.
                needRefreshAction = true;
                // a saved playlist older than a day gets expanded again
                long interval = showingTrackInfo || savedShowingTrackInfo
                        ? 0L : 86400000L;
                // Loads the saved JSON playlist, with MAX_AGE_MILLISECS at 86400000 (24 × 60 × 60
                // × 1000, one day), or 0 while the track-info dialog was showing or a lookup was
                // pending. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
                // latter leads to expandPlaylist.
                Intent load = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1607056160_9b777c1dec_PlaylistManager.class);
                load.putExtra(
                        "com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1607056160_9b777c1dec_playlist.json");
                load.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
                startService(load);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays with the saved modes and shown right away.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = "Audioplayer_1607056160_9b777c1dec/playlist_0";
                pb = pb.fromResources(this,
                        R.array.Audioplayer_1607056160_9b777c1dec_track_files,
                        R.array.Audioplayer_1607056160_9b777c1dec_track_titles,
                        R.array.Audioplayer_1607056160_9b777c1dec_track_descriptions,
                        R.array.Audioplayer_1607056160_9b777c1dec_track_types);
                pb.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1607056160_9b777c1dec_track_types,
                        R.array.Audioplayer_1607056160_9b777c1dec_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already under way, the animation is requested; without a menu yet
            // it is deferred through progressWhenReady.
            if (Audioplayer_1607056160_9b777c1dec_PlaylistManager.isExpanding(this)) {
                // show the refresh animation
                startRefreshAnimation();
            }
        }
        // set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // show ads
        findViewById(R.id.contentAdLayout);
        // Ads are loaded at creation and again in onDelayedAdLoad.
        AdManager.loadAds();
        // determine the current orientation of the
        // device: portrait, landscape, reverse
        // portrait, reverse landscape
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // A missing display leaves lastRotation at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for the accent to come from the toolbar theme, until onToolbarSwatchReady passes
        // a real color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog gets newly inflated views on each creation; its OK and cancel both clear
        // showingTrackInfo. The progress dialog cancels the running lookup and removes itself, so
        // the next showDialog builds it again and onPrepareDialog starts a new lookup.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is replaced on each creation; onPrepareDialog and
                // onSaveInstanceState reach the text and scroll views through it.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                return dialog;
            case DIALOG_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does anything only while a task runs. Otherwise the dialog
                        // just closes and stays cached, and the next showDialog reuses it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from the audio list layout, then keeps or removes the share and refresh
        // items according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // share button
        if (showShareAction) {
            // The share item is shown in the action bar with the share icon.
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
        // Once the refresh item exists, an animation deferred while the menu was missing is
        // started.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super overload is the one used with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // show ads
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its callbacks do not reach a destroyed activity, and drops the
        // service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processing stays false for shuffle, so those items still go on to super after the mode
        // change, while the repeat items are consumed only when a playlist exists.
        boolean processing = false;
        // handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // share
                String currentInfo = "";
                // Share text comes from the service's now-playing text when it has a track, then
                // from the playlist's current item, and finally from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String song = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (song != null && song.length() > 0 && !song.equals(getString(R.string.no_track))) {
                        currentInfo = getString(R.string.listening_to, song);
                    }
                    // A web link is added to the text after one space, or as the whole text when
                    // there is no title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (currentInfo.length() > 0) currentInfo += " ";
                        currentInfo += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, and the app name fallback is
                    // used.
                    if (playlist.getCurrentIndex() != -1) {
                        currentInfo = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                // The app name fallback still goes through listening_to, so a share always has
                // text.
                if (currentInfo.length() == 0) {
                    currentInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                final String shareText = currentInfo;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                return true;
            case R.id.refresh:
                // The list position is saved before expansion, so refreshList can restore it when
                // the new list arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.shuffle_mode_off:
                // Shuffle choices from the options menu change the mode without a toast, since the
                // checked item shows the state.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processing = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processing = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processing = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processing = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processing = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
        }
        // Consumed when a case marked it so; otherwise super handles the item.
        return processing || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved every time the activity leaves the foreground.
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of artist, album, year, stream info and description shows its
        // heading, line and text when non-empty and hides all three otherwise. For the progress
        // dialog, it starts the lookup that fits the pending item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A restored info dialog is filled only if it was showing and its view was
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title is replaced with the track_has_no_title string instead of
                        // hiding the row.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // The artist, album, year and stream sections below follow the same pattern,
                    // so a field missing from the lookup leaves no empty heading behind.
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
                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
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
                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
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
                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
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
                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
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
                            // Only the description restores a scroll position, since it is the
                            // part that grows long.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting lets the ScrollView lay out the new text first, so
                                // scrollTo has content height to move within, for example after
                                // rotation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_INFO_PROGRESS:
                // Live streams are asked for status data over the network. Assets are read from
                // the app package, and other tracks from their uri. A missing pending item closes
                // the dialog with a failure note.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // A stream uri equal to lastBadHtml skips the request and shows the info with
                    // an empty result at once.
                    if (trackItem.type.isLiveStream()) {
                        // only ask the stream for metadata if it did not fail before
                        if (hasHtmlChanged(trackItem.uri)) {
                            // The item is kept pending while the task runs, so it is saved if the
                            // activity is recreated.
                            pendingItem = trackItem;
                            Downloader downloader = new Downloader(
                                    new Audioplayer_1607056160_9b777c1dec_StreamStatusListener(this, trackItem));
                            infoTask = downloader;
                            downloader.execute(new String[]{trackItem.uri});
                        } else {
                            // The empty result makes showTrackInfo hide the stream section.
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    } else {
                        // Tag data for non-stream tracks goes through the tags listener, whatever
                        // the source.
                        pendingItem = trackItem;
                        TrackInfoListener infoListener = new Audioplayer_1607056160_9b777c1dec_TrackTagsListener(this, trackItem);
                        // Asset tracks are opened from the package assets; all other tracks are
                        // read through a UrlTask from their uri.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            infoTask = task;
                            try {
                                String filename = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "sounds" and uri "bell.mp3" open
                                // "sounds/bell.mp3"; a null or empty folder keeps the bare uri.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which the catch below turns into the fallback.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // With the task and item cleared, the posted fallback runs without
                                // a pending lookup.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1607056160_9b777c1dec_PlaylistInfoFallback(this, trackItem));
                                }
                            }
                        } else {
                            // The task is stored so the dialog's cancel and onDestroy can stop it.
                            UrlTask task = new UrlTask(infoListener);
                            infoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // A progress dialog restored without a pending item has nothing to wait for,
                    // so it is closed after it appears, with a note that no info came.
                    if (handler != null) {
                        // Posting delays the failure until after the dialog is on screen, so it
                        // can be closed.
                        handler.post(new Audioplayer_1607056160_9b777c1dec_TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu items that match the current modes each time the
        // menu opens.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                // Any mode other than SEQUENTIAL checks the on item.
                int chosenShuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeSubmenu.findItem(chosenShuffleMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                // OFF, and any mode other than ONE_TRACK or ALL_TRACKS, checks the off item.
                Playlist.RepeatMode chosenRepeatModeValue = getRepeatMode();
                int chosenRepeatMode = R.id.repeat_mode_off;
                switch (chosenRepeatModeValue) {
                    case ONE_TRACK:
                        chosenRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        chosenRepeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeSubmenu.findItem(chosenRepeatMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant sets the sound for the stored position; a denial does nothing. The pending
        // values are cleared whatever the outcome. Codes other than the three sound requests go to
        // super.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // check if the request was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemPosition is not in the saved state, so if the activity was
                    // recreated during the request it is -1 here.
                    setSoundFromTrack(pendingItemPosition, RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemPosition, NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemPosition, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by super.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only activities with an expandable playlist reload ads on restart.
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
        // Flags that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending lookup item, the last value checked by hasHtmlChanged, the info dialog
        // texts and scroll, the action-item flags and the title, which onCreate reads back under
        // the same keys.
        super.onSaveInstanceState(outState);
        // track info
        if (pendingItem != null) {
            // Only a non-null item is stored; on restore a missing key reads back as null.
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is read only while the dialog shows; otherwise the previously
        // stored value is written unchanged, or nothing if none exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // parameters of action items
        outState.putBoolean(BUNDLE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, since the preference may have changed while
        // the activity was stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first connection is still on its way. The
        // START action with PLAYER_TYPE 0 is sent as the binding intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent bindIntent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start when not yet bound; its connection then starts
        // the cache sync.
        if (!cacheBound) {
            bindService(new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver takes state, now-playing text, position, track and error broadcasts
        // from the service. It is registered only when not already registered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev9333.app1051329.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev9333.app1051329.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // A newly created receiver is never null, so registration always follows creation.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev9333.app1051329.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }
        // Refreshes the controls with whatever service state is known before the bind completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, to avoid overlapping writes.
        if (playlistExpandable) {
            if (!Audioplayer_1607056160_9b777c1dec_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled with interruption; its loop checks isCancelled and its
        // onPostExecute does nothing once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound or a bind is pending avoids the IllegalArgumentException that
        // unbindService throws for a connection that is not registered.
        if (serviceBound || bindPending) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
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
        // Dropping these references makes the next start look the views up again.
        titleView = null;
        seekBar = null;
        // stop refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color; the controls keep their background but still
        // get the text color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch text color becomes the accent; -1 falls back to the toolbar theme in
        // applyThemeColors.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Start the refresh animation, or remember to start it once the action item is ready
     */
    private void startRefreshAnimation() {
        // Without the menu item, the request is remembered in progressWhenReady, and
        // onCreateOptionsMenu starts the animation once the item exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Can the user change system settings?
     */
    private boolean canWriteSettings() {
        // Below API 23 (Marshmallow) there is no separate write-settings permission, so writing is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Does the device have telephony?
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE blocks
        // ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Is the sd card mounted?
     */
    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and other states are treated as no
        // storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copy the particular information from the service to the interface
     */
    private void updateSeekBar() {
        // Looks up the seek bar on every call. While the service plays this playlist it enables
        // seeking, copies duration, position, title and button state, and starts the progress
        // updater. Otherwise it resets everything to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or with a service playing another playlist, the controls show no
            // track.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                // A service on this playlist without a track keeps seeking enabled but with
                // progress 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is known yet or it is the
                    // no_track placeholder, so a text received by broadcast is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The updater chain starts only while playing; a Playing state broadcast calls
                    // this method again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_RATE);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the updater or by broadcasts
                        // reports fromUser false and is ignored. A drag while another playlist
                        // plays only moves the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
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
                // The buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabling the bar stops drags that would have nothing to seek.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The list is redrawn so rows lose their playing markers.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Change the repeat mode in the current, service, and internal playlists
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the activity's playlist, the icon and the preferences.
        // commit writes synchronously, so getRepeatMode reads the new value at once.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // The enum name is stored, which loadRepeatMode turns back with valueOf.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
        // accent, and ALL_TRACKS the repeat icon in the accent.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                // The filter set after the switch gives this case the accent color.
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int toolbarTint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(toolbarTint);
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Whether the service plays the playlist of this activity
     */
    private boolean isPlayingCurrent() {
        // True only when the service holds a playlist that isSamePlaylist matches with this
        // activity's; many controls and broadcasts act only then.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Change the shuffle mode in the current, service, and internal playlists
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE reshuffles the activity's playlist; switching to SEQUENTIAL only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist takes the same mode.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // only shuffle the service playlist if it is not the same playlist
                boolean shouldPrepare = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                // When both references are the same object, as after onServiceConnected, the
                // orders already match and the list is not shuffled twice; a separate service
                // playlist gets its own shuffle.
                if (shouldPrepare) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE with a synchronous commit, so getShuffleMode reads it back at
        // once.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the shuffle indicator
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable in the accent color, while SEQUENTIAL sets the
        // shuffle drawable in the inactive tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Get a reference to the preferences object
     */
    private SharedPreferences getPrefs() {
        // The file is named after the audio activity, so the modes are stored in one place the
        // activity reads them from.
        return getSharedPreferences("com.ixlerel.dev9333.app1051329.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode from preferences, the current or the service playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Saved preferences come first. The playlist, then the service, then SEQUENTIAL are used
        // only when no preferences object is returned.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Get the repeat mode from preferences, the current or the service playlist
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Load the repeat mode from preferences
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // Missing keys default to OFF; the stored text must be a RepeatMode name for valueOf to
        // accept it.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Load the shuffle mode from preferences
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // Missing keys default to SEQUENTIAL; the stored text must be a ShuffleMode name for
        // valueOf to accept it.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scroll the list view
     */
    private void restoreScroll() {
        // getPreferences uses a file private to this activity, separate from the mode preferences;
        // a missing listIndex scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }
    }

    /**
     * Save the state of the interface
     */
    private void saveScroll() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, or the list is empty, and is stored as 0.
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == -1) viewIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if (playlist != null) {
                        // The player state and current track are stored next to the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hand the given playlist to the service, keeping the track the service is on
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service without losing the track it is on. If the
        // service's list is a different playlist, nothing is handed over. Otherwise the current
        // index is carried across, and the service's playback state is copied in.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.prepareSync();
                // When the service's playlist is identical to the activity's, the index search is
                // skipped and only the state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service busy with another playlist keeps it, and the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service
                    // plays; otherwise the item is searched in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is -1 while it plays item X, and X sits at
                    // position 5 in the new list, so 5 becomes the new current index. If X is not
                    // found, an invalid index leaves the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The search by item comes first; a search by uri follows when the
                            // item itself is not found.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state goes to the new playlist so list rows show whether the
                // service is playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // retryCount restarts at 0 with each playlist handed over here.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // done
            } else if ("com.ixlerel.dev9333.app1051329.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's, takes
     * the saved modes and goes to the service. A playlist that failed to load is expanded instead,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Loaded: restart is computed before playlist is replaced, because it must compare the
            // service with the old playlist.
            if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // we have just finished loading the playlist
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the preferences, or the old playlist when
                // no preferences exist, supply them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1607056160_9b777c1dec_PlaylistManager
                        .getCurrentPlaylist();
                // A null manager result leaves the old playlist and the screen unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    // refresh the playlist
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The playlist is saved back after loading, so the file holds the applied
                    // modes.
                    savePlaylist();
                    // When the service had no playlist or held the old one, it takes the new
                    // playlist; updateServicePlaylist alone may have returned early for a
                    // different playlist.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrent()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old saved playlist leads to a full expansion, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded: the same steps as a load, except saving, which the manager does itself
                // because SAVE_AFTER_EXPANDING was sent, and except the seek bar and blinker
                // refresh.
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1607056160_9b777c1dec_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    // refresh the playlist
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops after an expansion whether or not it produced a
                // playlist.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056160_9b777c1dec.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // retrieve the status from the extra
                String statusString =
                        intent.getStringExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS");
                // The status extra names a PlaylistStatus constant.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error stops the animation; other statuses leave the
                        // screen as it is.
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

    /**
     * Refresh the list
     */
    private void refreshList() {
        // Without a list view nothing can be shown, so the auto-play steps are skipped too.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and menu listener; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audioplayer_1607056160_9b777c1dec);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The saved scroll is reapplied every time the list is refreshed.
        restoreScroll();
        // Auto-play needs both a playlist and a service; otherwise the requests stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is stopped, or paused on another
            // playlist. A pause of this same playlist is left alone, and the request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean restart = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !restart)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play or autoPlayFirst, loading the list never starts
                // playback.
                if (!autoPlayFirst) {
                    return;
                }
                // Same rule for autoPlayFirst with track 0.
                boolean restart = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !restart)) {
                    playTrack(0);
                }
            }
            // Cleared after a service check, whatever the outcome.
            autoPlayFirst = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into screen updates. Broadcasts while the service plays another
     * playlist are ignored, so they do not overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The service's playlist is checked before any action is handled.
            if (!isPlayingCurrent()) {
                return;
            }
            // Sets the controls for the new state and then redraws the list so its rows show the
            // state.
            if ("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED".equals(action)) {
                // get the playing status
                final String stateString =
                        intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the time to 0:00 while
                    // the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing restarts the updater through updateSeekBar and ends any blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused leaves the seek bar as it is and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // The seek bar may have been dropped in onStop and is looked up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A real title is blanked on stop, while the no_track placeholder is kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate, so it is present whenever receivers are
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast, with 0 when the extra is missing.
                if (seekBar != null) {
                    int currentPosition =
                            intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the new text and show it
                String text = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped with a real title showing, new text blanks the title, which
                    // matches the Stopped state handling.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev9333.app1051329.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title unchanged.
                String error =
                        intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background task that syncs the cache states of the playlist items
     * with the cache service and the player. It is canceled when
     * the activity stops.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the cache connection sets it just after creating the task.
         */
        Audioplayer_1607056160_9b777c1dec activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * For each playlist item, this reconciles the cache service's downloaded flags with the
         * files on storage. With a service present, it also starts queued downloads, marks stale
         * playing or streaming items as stopped, and gives the service's current track its live
         * state. It returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist pl = activity.playlist;
            // Without a playlist or cache service the task changes nothing and returns false.
            if (pl != null && activity.cacheService != null) {
                // With caching disabled, no cached file counts as present, so downloaded flags get
                // cleared.
                boolean usingCache = PreferenceFlags.isCachingEnabled();
                boolean queueDownloads = PreferenceFlags.isQueuedDownloadEnabled();
                // The branch with a service also tracks play states; the branch without one only
                // reconciles the downloaded flags.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // For another playlist a sentinel empty item is used, so no row counts as the
                    // service track.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancellation in onStop ends it
                    // between items.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            boolean serviceTrack = item.isSameItem(serviceItem);
                            // Only items the cache service knows are reconciled; the play-state
                            // marking below runs for every non-null item.
                            if (activity.cacheService.containsItem(file)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                                // The flag is set but the file is gone, or caching is off, so the
                                // flag is cleared.
                                if (cacheItem.downloaded) {
                                    // downloaded flag set
                                    boolean exists = usingCache
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(file,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded cache item
                                    boolean exists = usingCache
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, and otherwise falls back to NONE.
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(file,
                                                true);
                                    } else {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state was read before the updates above, so it is the value
                                // from before this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when queued downloads are enabled,
                                // and only if they are downloadable and not live streams.
                                if (queueDownloads
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(
                                                item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is left over from earlier and becomes STOPPED.
                                    if (!samePlaylist
                                            || !serviceTrack) {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (samePlaylist
                                    && serviceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Paused is checked only when the service is not playing.
                                    activity.cacheService.setItemState(file,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: only the downloaded flags are reconciled, the same way as above.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            if (activity.cacheService.containsItem(file)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                                if (cacheItem.downloaded) {
                                    // downloaded flag set
                                    boolean exists = usingCache
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(file,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded cache item
                                    boolean exists = usingCache
                                            && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(file,
                                                true);
                                    } else {
                                        activity.cacheService.setItemState(file,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return changed;
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass was not cancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // The result is the Boolean returned by doInBackground, so the cast always holds.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
