/*
 * Runs a playlist screen: it builds or loads the track list, mirrors it into the bound playback
 * service, and keeps the controls, list rows and cache entries in step with that service. A list
 * that needs no expanding is built in place from resource arrays. An expandable one goes through
 * the playlist manager, which replies by broadcast and passes lists through its static
 * current-playlist slot. For track info, preparing dialog 3 starts a lookup, and its result
 * replaces the dialog with dialog 2. Ringtone requests pass through write-settings and storage
 * permission steps and stay parked in pendingKind and pendingItemPosition until each result
 * returns.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import java.util.HashMap;

/**
 * Audio playlist screen. It binds AudioService for playback and AudioCacheService for downloads,
 * and reacts to local broadcasts from the service and the playlist manager.
 */
public class Audioplayer_1607056163_8601e7f628
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it, passing "material",
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch background that was not -1. It is applied to the controls bar and kept only in
     * memory, not in the saved state.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, stored even when the title view is absent. It is saved and
     * restored as StatusText. updateControls and the service receiver compare it with the no_track
     * string to tell whether a real title is on screen.
     */
    private String statusText;
    /**
     * Set in audioConnection's onServiceConnected and cleared only in onDestroy. Unbinding in
     * onStop leaves it pointing at the last instance, so a non-null value alone does not mean the
     * service is bound.
     */
    private AudioService audioService;
    /**
     * This receiver and the two declared below are non-null exactly while they are registered with
     * broadcastManager. onStart creates and registers them, and onStop unregisters and clears
     * them, so a second onStart never registers them twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or the
     * unbind in onStop. onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects and never cleared on disconnect or unbind.
     * CacheUpdateTask, isCachedFilePresent and the pin, download and delete menu actions test this
     * field to choose between calling the service directly and sending it an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache scan in progress. Each cache connection starts a new one, and onStop cancels and
     * clears it, so no scan outlives the started screen.
     */
    private CacheUpdateTask cacheTask;

    /**
     * -1 until onCreate looks the id up. The share actions use it to name the app when there is no
     * track text to share.
     */
    int appNameId = -1;

    /**
     * Root of dialog 2's inflated layout, set in onCreateDialog. It is null until dialog 2 has
     * been created, so showCoverArt, onPrepareDialog and onSaveInstanceState skip their view work
     * before then.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of dialog 2's content. It is 0 for freshly filled info, read from the
     * scroll view in onSaveInstanceState while the dialog shows, and applied again in
     * onPrepareDialog after a restore.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text sections of dialog 2, and onPrepareDialog shows
     * a section only when its text is non-empty. All six are saved and restored with the instance
     * state, so a dialog reopened after a rotation shows the same text.
     */
    String trackTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String trackInfoShoutcast;
    String infoDescription;
    /**
     * Track path whose embedded picture updateCoverArtAsync loads. Null or empty means no picture
     * is loaded. It is saved and restored with the info fields, and resetTrackInfo clears it.
     */
    String filePath;
    /**
     * Picture shown in dialog 2, null when there is none. It is not saved, so onCreate loads it
     * again for a dialog that was open.
     */
    private Bitmap coverArt;
    private CoverArtTask coverArtTask;
    /**
     * Item whose info lookup dialog 3 runs. onPrepareDialog for dialog 3 reads it to start the
     * lookup, and onSaveInstanceState stores it while it is set. It is cleared when the lookup
     * finishes, fails to open its asset, is cancelled, or the screen is destroyed.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     * resetTrackInfo drops it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose lookup failed, which isNewHtml compares against. It is volatile
     * so that a write made on another thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Ringtone request waiting on a permission step: the menu kind 1 to 3 here and the track index
     * on the next line. Both are -1 when no request is waiting.
     */
    private int pendingKind = -1;
    private int pendingItemPosition = -1;

    /**
     * True when the track resource arrays need the playlist manager to expand them. It selects
     * loading through the manager over building the list in onCreate, turns on the refresh action,
     * makes onStop save the list, and makes onRestart reload ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the list and the service are both ready. refreshList and
     * onServiceConnected each use it at most once and reset it to false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListIndex and restoreListIndex can read and set the scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu is built or when
     * needRefreshAction removed the item. showRefresh and hideRefresh expand or collapse its
     * action view.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for an expandable list and saved
     * with the state, so a recreated screen keeps the action.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to show. The dialog's OK button and cancel clear it.
     * onPrepareDialog fills the view only while it is set, and onCreate reloads the picture when
     * it was saved as true.
     */
    boolean showingTrackInfo;

    /**
     * This screen's list. onServiceConnected may replace it with the service's own instance of the
     * same playlist, after which changes to its current index or state are shared with the
     * service.
     */
    private Playlist playlist;
    private PlaybackCache playbackCache;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * These views are looked up lazily and cached. onStop clears titleView and seekBar so a
     * restarted screen finds them again, and playTrack clears titleView for the same reason.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView,
            timeTotalView;
    private TextView titleView;
    private ImageButton playButton,
            pauseButton;
    /**
     * Tints for the controls: activeColor for buttons and text, inactiveColor for a shuffle or
     * repeat mode that is off. Both start equal, and applyColors derives them from the theme or
     * the toolbar swatch.
     */
    private int activeColor = 0xdfffffff,
            inactiveColor = 0xdfffffff;
    /**
     * The allow flags decide which context menu entries are added and whether their handlers act.
     * showShare decides whether the options menu keeps its share action. timeBlinkVisible is the
     * visibility the blinker applies on its next tick.
     */
    private boolean serviceBound = false,
            serviceBinding = false,
            allowRingtone = true,
            allowNotification = true,
            allowAlarm = true,
            allowShare = false,
            showShare = false,
            timeBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it from
     * lookup callbacks run on that thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play once, taken from the AutoPlayTrack intent extra. -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds the share text in the form "Title (Artist, Album, Year)", leaving out empty parts.
     * For example, title "Song", artist "A" and year "2001" give "Song (A, 2001)".
     */
    private String nowPlayingText(AudioItem item) {
        String nowplayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowplayingText = title;

                // Now playing text gets default format: "Title (Artist, Album, Year)" (remove parts that are not set).
                String artist = item.artist,
                        album = item.album,
                        year = item.year;
                boolean hasArtist = false,
                        hasAlbum = false,
                        hasYear = false;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (year != null && year.length() > 0) hasYear = true;
                // For example, artist "A" and album "B" with no year give "Song (A, B)", and album
                // "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowplayingText += " (";
                    if (hasArtist) {
                        nowplayingText += artist;
                        if (hasAlbum) {
                            nowplayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowplayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowplayingText += album;
                        if (hasYear) {
                            nowplayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowplayingText += year;
                    }
                    nowplayingText += ")";
                }
                // Only a titled item gets its web URI appended. An untitled item falls to the else
                // branch below and uses its URI alone, whether or not that URI is a web link.
                if (item.hasWebLink()) {
                    // Append web URI.
                    if (nowplayingText.length() > 0) {
                        nowplayingText += " ";
                    }
                    nowplayingText += item.uri;
                }
            } else {
                // For example, an item with no title and URI "u" yields the listening_to text with
                // "u" as its argument.
                String formattedUri = item.uri;
                if (formattedUri != null && formattedUri.length() > 0) {
                    nowplayingText = item.uri;
                }
            }
        }

        // A null item, or one with no title and no URI, still yields the listening_to text, with
        // an empty argument.
        return getString(R.string.listening_to, nowplayingText);
    }

    /**
     * Runs the ringtone, notification or alarm request for one track once write-settings access is
     * known. Without storage permission it asks for it, first through a rationale dialog when
     * shouldShowRequestPermissionRationale says so, and the request resumes in
     * onRequestPermissionsResult. With the permission, it calls setRingtone at once and ends the
     * request.
     */
    private void setRingtoneWithPermission(int type, int index) {

        // pendingKind and pendingItemPosition carry the request across the rationale dialog, the
        // permission prompt and the write-settings screen. Every path that ends the request resets
        // both to -1.
        pendingKind = type;
        pendingItemPosition = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog asks again only when the user taps yes. No or cancel clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // On yes, storage permission is requested with pendingKind as the
                            // request code. pendingKind still equals the type passed in, since
                            // nothing between the call and this tap changes it, so the result
                            // comes back under the same kind.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                ActivityCompat.requestPermissions(Audioplayer_1607056163_8601e7f628.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingKind);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                            default:
                                pendingKind = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingKind = -1;
                        pendingItemPosition = -1;
                        return;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelClickListener);

            } else {
                // The request code is the menu kind (1 to 3), not the ringtone type.
                // onRequestPermissionsResult maps it back, so any other request code here would go
                // to super instead.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {

            // Kind 3 (alarm) maps to ringtone type 4, while kinds 1 and 2 keep their values.
            // getTypeName accepts only 1, 2 and 4.
            switch (type) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
            }

            pendingKind = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Called from a lookup listener. It posts to the main thread so the dialog calls happen there.
     * The progress dialog is removed before the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {

        // Marks the lookup as finished, so onSaveInstanceState stores no pending item, and drops
        // the picture of an earlier track: a stream has none.
        resetTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards dialog 3 instead of just hiding it. The next
                    // showDialog(3) therefore builds a fresh progress dialog and runs
                    // onPrepareDialog, which starts a new lookup.
                    removeDialog(3);

                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields just filled into
                    // the dialog's views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog 2 fields for a stream. A real result adds the server title under the item
     * title. It also builds trackInfoShoutcast as five lines joined by the platform line
     * separator: status, current and unique listeners, peak listeners, maximum listeners and
     * bitrate, each formatted by its own string resource.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult info) {

        String eol = System.getProperty("line.separator");

        // The check uses reference equality with DownloadResult.empty(). Only a real result fills
        // the server lines.
        if (info != null && info != DownloadResult.empty()) {
            // A server title is added below the item title after an empty line. For example,
            // "News" and "Live" give "News", blank line, "Live".
            trackTitle = (info.getSongTitle().length() > 0) ? (item.title + eol + eol + info.getSongTitle()) : item.title;
            // Any nonzero status counts as online.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Always cleared here, so the artist, album and year sections of dialog 2 stay hidden.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Marks the lookup as finished, as showTrackInfo does, so onSaveInstanceState stores no
     * pending item, and drops the last track's picture with its path.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
        filePath = null;
        // With filePath just cleared, this only cancels a picture load that is still running and
        // hides the picture.
        updateCoverArtAsync();
    }

    /**
     * Prepares dialog 2 to open at its top, as showTrackInfo does.
     */
    void showInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Loads the embedded picture of the track at filePath off the main thread, in place of the
     * last one, and shows it in dialog 2 when it arrives. No path or no picture leaves it hidden.
     */
    void updateCoverArtAsync() {
        // A load still running for an earlier path is cancelled. A cancelled AsyncTask skips
        // onPostExecute, so its picture cannot replace a newer one.
        if (coverArtTask != null) {
            coverArtTask.cancel(true);
            coverArtTask = null;
        }
        // Cleared and hidden at once, so no earlier picture shows while the new one loads.
        coverArt = null;
        showCoverArt();
        if (filePath != null && filePath.length() > 0) {
            coverArtTask = new CoverArtTask();
            // The folder is passed as the second parameter. Without a playlist it is null, which
            // CoverArtTask treats like an empty folder and uses the path alone.
            coverArtTask.execute(filePath, playlist != null ? playlist.folder : null);
        }
    }

    /**
     * Copies coverArt into dialog 2's image view when that view exists. The view is shown only for
     * a non-null bitmap and is collapsed with GONE otherwise, so a track without a picture takes
     * no room in the dialog.
     */
    private void showCoverArt() {
        if (trackInfoView != null) {
            ImageView coverView = (ImageView) trackInfoView.findViewById(R.id.cover_art);
            if (coverView != null) {
                coverView.setImageBitmap(coverArt);
                coverView.setVisibility(coverArt != null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Reads the embedded picture of a track: a path with a scheme is a URL, any other an asset in
     * the given folder, as the lookup opens it.
     */
    final class CoverArtTask
            extends AsyncTask<String, Object, Bitmap> {

        @Override
        protected Bitmap doInBackground(String[] params) {
            // params must hold the path and the folder, in that order, as updateCoverArtAsync
            // passes them.
            String path = params[0], folder = params[1];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // For example, a path containing "://" goes to the retriever as a URL with an
                // empty header map, while path "a.mp3" with folder "audio" opens the asset
                // "audio/a.mp3".
                if (path.contains("://")) {
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + path : path);
                    try {
                        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        // Closed in the finally block once setDataSource has read from it, even
                        // when that call throws.
                        fd.close();
                    }
                }
                byte[] picture = retriever.getEmbeddedPicture();
                // decodeByteArray also returns null for bytes it cannot decode, which leaves the
                // picture hidden, just as for a track that has none.
                return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
            } catch (IOException | RuntimeException e) {
                // No track the retriever can read, so no picture.
                return null;
            } finally {
                try {
                    // release runs in every case: a picture found, none found, or reading failed.
                    retriever.release();
                } catch (IOException e) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap picture) {
            // Runs on the main thread and only for a task that was not cancelled, so coverArt
            // matches the latest load started.
            coverArt = picture;
            showCoverArt();
        }
    }

    /**
     * Tints the shuffle button from the mode: activeColor for SHUFFLE, and inactiveColor for
     * SEQUENTIAL and any other value. The button is looked up on every call, so a layout without
     * it is skipped quietly.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            // Switching on a null mode throws NullPointerException, so callers must pass a mode.
            switch (mode) {
                // Shuffle on keeps the current drawable and only changes its tint to the active
                // color.
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates both the activity list and the service list, saves the mode, and shows the feedback
     * toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        // The activity list is updated first, so the service list below can be compared with its
        // new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling runs on every switch to SHUFFLE, so choosing shuffle again from the
                // options menu reshuffles the list.
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the one just
                // produced for the activity list, or when there is no activity list.
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Saved after the lists have changed, so currentShuffleMode reads the new mode from now
        // on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // Stored by enum name. readShufflePref parses it with valueOf, so renaming a
                // ShuffleMode constant makes reading an old value throw.
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Sets the repeat button's drawable and tint from the mode. ONE_TRACK gets its own drawable,
     * while ALL_TRACKS and OFF share the plain one. Only OFF, and any value outside the three, use
     * inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to this list, updates the icon, saves the mode,
     * and shows optional feedback. The order matches setShuffleMode, but nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // Stored by enum name under REPEAT_MODE. readRepeatPref parses it back with
                // valueOf, so renaming a RepeatMode constant makes an old stored value throw.
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Yes and No share one click listener, which tells them apart by the which argument.
     * Cancelling the dialog goes to the separate cancel listener instead. The callers use this to
     * reset pendingKind and pendingItemPosition on every path except Yes.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener)
                .setOnCancelListener(cancelClickListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button is shown only when isReady is true and this screen's list is the service's.
     * Exactly one of play and pause is ever visible.
     */
    private void updatePlayPauseButtons(boolean isReady) {

        boolean playing = false;
        if (isReady && isServicePlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            // Looked up lazily, because the buttons belong to the controls layout that onCreate
            // inflates from the stub.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {

        // The name comes from a cache entry and is used as a file path. Only its existence is
        // checked, not its size or whether it can be read.
        if (audioCacheService == null || fileName == null || fileName.length() <= 0) {
            return false;
        }

        File file = new File(fileName);
        if (file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Null counts as not new. Only a URI different from the last failed one is looked up again.
     */
    private boolean isNewHtml(String html) {

        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Opens a confirm dialog. Yes sends the user to the system write-settings screen for this
     * package. No or cancel drop the pending request.
     */
    private void requestWriteSettings(int type, int index) {

        // Parked before the dialog opens, because the answer comes back through onActivityResult
        // after the settings screen, long after this method returns.
        pendingKind = type;
        pendingItemPosition = index;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's package, so the system settings screen opens
                        // straight at this app's entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev9333.app1051329"));
                        // Its result arrives in onActivityResult with code 50. pendingKind and
                        // pendingItemPosition must survive until then.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                    default:
                        pendingKind = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingKind = -1;
                pendingItemPosition = -1;
                return;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelClickListener);
    }

    /**
     * Hands newPlaylist to the service. If the service plays a different list that is not the same
     * playlist as newPlaylist, it returns early and leaves the service alone. A service with no
     * playlist simply receives newPlaylist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // A null service or a null newPlaylist leaves everything as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // isIdentical compares with this screen's current playlist field, not with
                // newPlaylist. When the service holds exactly that list, the index transfer below
                // is skipped and newPlaylist simply replaces it.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // The service is on another playlist altogether, so nothing is transferred and
                    // the service keeps what it plays.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in newPlaylist, first as an
                    // item and then by URI. With no current item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves newPlaylist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the list so rows can render playing or
                // paused before the first state broadcast.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // retryCount is reset whenever the service receives a list, as everywhere else in this
            // class that calls setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick feedback replaces the text on screen instead of
            // queuing more toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives activeColor and inactiveColor and tints the controls bar with them. Play, pause,
     * prev, next, the title and both time labels use activeColor. The colors are kept in fields,
     * so updateShuffleIcon and updateRepeatIcon reuse them whenever a mode changes.
     */
    private void applyColors(int customColor) {

        // -1 means no custom color, so the active color comes from the toolbar theme. The inactive
        // color is derived from the active one.
        if (customColor == -1) {
            // Make theme matching active foreground color
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means there is no toolbar theme. activeColor then keeps the value it
            // already had.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            // Make active theme matching toolbar color
            activeColor = customColor;
        }

        int id;
        TextView textView;

        // Make inactive theme mixing icon color with primary text color
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme no mixing happens, so both colors stay equal.
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        id = R.id.play;
        ImageView btn = (ImageView) findViewById(id);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.pause;
        btn = (ImageView) findViewById(id);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.track_title;
        textView = (TextView) findViewById(id);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        id = R.id.time_current;
        textView = (TextView) findViewById(id);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        id = R.id.prev;
        btn = (ImageView) findViewById(id);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.next;
        btn = (ImageView) findViewById(id);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start tinted inactive. updateShuffleIcon and updateRepeatIcon set the
        // real tint from the current mode.
        id = R.id.indicator_shuffle;
        btn = (ImageView) findViewById(id);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.indicator_repeat;
        btn = (ImageView) findViewById(id);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.time_total;
        textView = (TextView) findViewById(id);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with what the bound AudioService is
     * doing. It returns whether any entry changed so the list is redrawn once at the end.
     */
    final class CacheUpdateTask
            extends AsyncTask<Object, Object, Object> {

        /**
         * Every field is read through activity, which has to be assigned before execute.
         */
        Audioplayer_1607056163_8601e7f628 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist activityPlaylist = activity.playlist;
            boolean showProgress = false;

            // Without a list or a bound cache service, the scan changes nothing and returns false.
            if (activityPlaylist != null && activity.audioCacheService != null) {

                // Both preference flags are read once per run, so a change made during the scan
                // takes effect on the next run.
                final boolean canAccessFiles = PreferenceFlags.isCachingEnabled();
                final boolean resumeQueued = PreferenceFlags.isQueuedDownloadEnabled();

                if (activity.audioService != null) {

                    // Only items of the playlist the service is playing can be marked playing,
                    // streaming or paused. For any other playlist serviceItem is AudioItem.empty().
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the loop
                    // at the next track.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            final String itemUri = item.uri;
                            final boolean isServiceItem = item.isSameItem(serviceItem);

                            // Items without a cache entry skip straight to the playback-state step
                            // below.
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A downloaded entry loses its downloaded state when file access is
                                // off or its file is gone. If the file is there, the entry is left
                                // as is.
                                if (cacheItem.downloaded) {
                                    // File not accessible -> remove DOWNLOADED state and file info.
                                    if (!(canAccessFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, false);
                                        showProgress = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check is file exists and clean up state/file info if not.
                                    if (canAccessFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    showProgress = true;
                                }

                                // Activate or stop pending/playing/streaming states.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when the preference allows
                                // it, and never for live streams or items that cannot be
                                // downloaded.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isServiceItem)) {
                                    // A playing or streaming mark on a track the service is not on
                                    // is left over from an earlier session, so it is set to
                                    // STOPPED.
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    showProgress = true;
                                }
                            }

                            if (isServicePlaylist && isServiceItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // If the service's item is neither playing nor paused, its
                                    // cache state is left untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                // This write comes after the cache checks above, so for the
                                // service's own item the live playback state is the last state set
                                // in each pass.
                                activity.audioCacheService.setItemState(itemUri, state);
                                showProgress = true;
                            }
                        }
                    }
                } else {
                    // Activity has no service access so only the file checks are applied.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;

                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (canAccessFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // File not accessible -> remove DOWNLOADED state and file info.
                                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Check is file exists and clean up state/file info if not.
                                    if (canAccessFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when an entry changed, because both unchanged cases
                                // continue above.
                                showProgress = true;
                            }
                        }
                    }

                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed into Boolean. onPostExecute casts it back and redraws the adapter only when
            // this is true.
            return showProgress;
        }

        @Override
        protected void onPostExecute(Object result) {

            // AsyncTask does not call onPostExecute after cancel. The extra check also covers a
            // recyclerView that is still null.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Checks storage, list, index and item type in that order, then hands the work to
     * SetRingtoneService. ringtoneType uses the RingtoneManager values TYPE_RINGTONE 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4, which is why menu kind 3 arrives here as 4. Every
     * failed check shows its own long toast and starts nothing.
     */
    private void setRingtone(int index, int ringtoneType) {

        if (isMountedStorage()) {
            if (playlist != null) {
                AudioItem item = null;
                // An index outside the list leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Plain ringtones need hasTelephony to be true. Notification
                        // and alarm sounds are allowed regardless.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the type travel as extras. The
                            // service does the actual file work, and its results come back as the
                            // broadcasts SetRingtoneReceiver listens for.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName runs here as well, so the toast names the sound type. ringtoneType must
            // be 1, 2 or 4, or the call throws before any toast is shown.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total-time view on first use. If the layout has no such view, nothing is shown.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Selects the track locally, hands the whole playlist to the service, then asks the service to
     * play that index.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // Set before the adapter lookup so the row highlight matches the track being started.
            playlist.setCurrentIndex(index);
        }

        // recyclerView has to be set, as onCreate ensures. A null track means nothing is sent to
        // the service, even though the list's selection has already moved above.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The intent targets the running service's own class with its play action. TRACK_INDEX
            // tells the service which item of the list just handed over to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;

            // While unbound, the same play intent also binds the service. updateControls then runs
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                // Start service and bind it
                serviceBinding = true;
                bindService(playIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                //service is configured, start playing
                updateControls();
            }
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event", since the fixed word is lowercased before the suffix is added.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607056163_8601e7f628_activity_title);
    }

    /**
     * Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid. Any other value throws
     * IllegalArgumentException, including the kind 3 used by the context menu.
     */
    private String getTypeName(int type) {

        final int resId;
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is kept even when no title view exists, so the saved state and later no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts the playlist manager expanding the track resource arrays into this screen's playlist
     * file. The base list is passed through the manager's static slot, not the intent.
     */
    private void startPlaylistExpand() {

        Intent intent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1607056163_8601e7f628_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1607056163_8601e7f628/playlist_2";
        builder.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
        // The current modes are copied into the base list, so the expanded result starts with the
        // user's shuffle and repeat choices.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        // The id and owner match the list built in onCreate, so the expanded result is treated as
        // the same playlist.
        builder.ownerClassName = getClass().getName();
        Audioplayer_1607056163_8601e7f628_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays are passed by id, not by content, together with the name of the
        // JSON file the expanded list belongs to.
        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607056163_8601e7f628_track_files);
        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607056163_8601e7f628_track_titles);
        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607056163_8601e7f628_track_descriptions);
        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607056163_8601e7f628_track_types);
        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", "Audioplayer_1607056163_8601e7f628_playlist.json");

        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The indicator stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop calls
        // hideRefresh.
        showRefresh();
    }

    private void refreshList() {

        // Returns before onCreate has found the list view, and in that case skips autoplay as
        // well.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once. Later loads only swap the playlist in, so the RecyclerView
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607056163_8601e7f628));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListIndex in this activity's own preferences file.
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or when it is paused on a
                // different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // Reset even when nothing was played, so the autoplay request is used at most
                // once.
                autoPlayIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or paused on another
                // playlist. A service that is playing anything, or paused on this list, is left
                // alone. The index branch above uses the same test.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int index) {

        // Negative indexes are ignored. Any other index goes to playTrack, which also hands the
        // list to the service.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Named preferences file for the shuffle and repeat modes. The name is fixed instead of per
     * screen, so every screen that opens the same file shares one pair of modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev9333.app1051329.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode currentRepeatMode() {

        // The stored preference already falls back to OFF. The playlist and service fallbacks
        // below only apply if getPrefs returns null.
        Playlist.RepeatMode mode = readRepeatPref();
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

    private Playlist.ShuffleMode currentShuffleMode() {

        // Same fallback order as currentRepeatMode: the preference, then this list, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = readShufflePref();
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

    private Playlist.RepeatMode readRepeatPref() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // RepeatMode constant. A missing key reads as OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode readShufflePref() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL. A stored name that is no longer a ShuffleMode
            // constant throws IllegalArgumentException from valueOf.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private void restoreListIndex() {

        // This is the activity's own preferences file, separate from the getPrefs file that holds
        // the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing value scrolls to row 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the first fully visible row together with the list's player state and current index.
     * It runs on pause and before a refresh, so a reloaded or revisited list can return to the
     * same rows.
     */
    private void saveListIndex() {

        if (layoutManager != null) {
            // NO_POSITION, such as an empty or not yet laid-out list, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar and the current time back to the start. The total time is left as it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The common gate for service-facing controls. It is false while no service has connected or
     * no list exists, and otherwise true only when the service plays the same playlist as this
     * screen.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public final void onPlaylistItemContextMenu(ContextMenu menu, int menuId) {

        // menuId is the track index. A null list or an index outside it adds no entries, so the
        // menu stays empty.
        if (playlist != null) {
            if (playlist.isValidIndex(menuId)) {

                AudioItem selectedItem = playlist.getItem(menuId);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    // Group 6 opens the track info dialog. Groups 1 to 4 follow the ringtone,
                    // notification, alarm and share flags, and the item id is always the track
                    // index.
                    menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is only offered when hasTelephony is true, matching the
                // check inside setRingtone.
                if (allowRingtone && hasTelephony()) {
                    menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, menuId, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    private boolean hasTelephony() {
        // Check whether the device has telephony
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available, so only a reported PHONE_TYPE_NONE
        // disables the ringtone entry.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
     * as unavailable.
     */
    private static boolean isMountedStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to AudioCacheService. On connect it sets the shared cache file and preloads this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            //get service
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder must be a ServiceBinder, or this cast throws ClassCastException.
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

            // The shared cache file is selected before this screen's own file is preloaded, and
            // both happen before the scan starts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCacheFile("Audioplayer_1607056163_8601e7f628_cache.dat");

            // With the cache bound, its entries are brought in line with this screen's list.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audioplayer_1607056163_8601e7f628.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and playbackCache are reset. audioCacheService keeps its last value.
            cacheBound = false;
            playbackCache = null;
        }
    };

    /**
     * Connection to AudioService. On connect it shares or adopts the playlist, runs any pending
     * autoplay, and refreshes the controls and mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get service
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Uses the same ServiceBinder cast as the cache connection. The null checks that
            // follow allow for serviceReference.get returning null.
            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;
            // Runs before the list exchange below, so the controls first show the service's
            // current state.
            updateControls();

            if (audioService != null && isServicePlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Make sure any blinking state is resumed.
                    startBlinking();
                }
            }

            // If initialized playlist has changed meanwhile, change the service playlist too (if the activity playlist is the service playlist).
            if (playlist != null && audioService != null) {

                Playlist newPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's list without
                // starting playback.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // Service playlist is empty so we'll set it to present playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // The same playlist is already in the service. This screen adopts the
                    // service's instance so both share one current index and state.
                    playlist = newPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // recyclerView is used without a null check, because onCreate has set it
                    // before any connection can arrive.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // Autoplay requested through the intent runs once. Whichever of refreshList and
                // onServiceConnected gets here first resets it to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are refreshed last, after the list may have been swapped, so they match
            // the stored modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops, and audioService keeps its last value. serviceBinding
            // stays true, so the next onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Toggles the current-time label on each tick while paused. stopTimeBlink leaves it visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and the current time in step with the service while it plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service or no seek bar, the chain stops without reposting, for example after
            // onStop has cleared seekBar.
            if (audioService != null
                    && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 is written to the seek bar as is, and the label shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }

                // Reposts itself every 1000 ms while playing. Once the service is not playing, the
                // chain ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless this screen's playlist is the one the service
            // plays.
            if (!isServicePlaylist()) {
                return;
            }

            if ("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name: a null extra gives
                // NullPointerException, any other unknown name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as ready, so the pause button shows while the track
                        // loads.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop clears the title, but keeps the "no track" text if that is what
                        // is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls also restarts the once-per-second progress updates, since
                        // the service now reports playing.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blinker alternates the current-time label while paused. Playing,
                        // Preparing and Stopped each stop it again.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent.
                    int position = intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    // While the service is stopped, new now-playing text blanks the title instead
                    // of showing stale text.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev9333.app1051329.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev9333.app1051329.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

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
     * Handles the playlist manager's replies for this screen. A loaded or expanded list replaces
     * this screen's list and takes the stored modes. Where the service was following this screen,
     * it also becomes the service's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because it compares the service list with
                // the list this screen had until now. A service with no playlist yet also counts
                // as following this screen.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands the list over through its static slot, not through the
                // broadcast's extras.
                Playlist loadedPlaylist = Audioplayer_1607056163_8601e7f628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A playlist read back from the file gets the modes from the preferences, so
                    // the stored file never overrides the user's current shuffle and repeat
                    // choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Only the loaded branch saves here. The expand request built in
                    // startPlaylistExpand asks the manager to save after expanding.
                    savePlaylist();

                    // Unlike applyPlaylist above, this hands the list over with no index transfer.
                    // It applies to a service whose old list was this screen's, or that had none.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // updateControls runs after the list swap, so the seek bar and title reflect
                    // the new list's relation to the service.
                    updateControls();
                    if (audioService != null && isServicePlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Make sure any blinking state is resumed.
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built from the resource arrays. A
                // PLAYLIST_EXPANDED or ERROR broadcast follows and hides the refresh indicator.
                startPlaylistExpand();
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that the list is not saved and the
                // controls are not refreshed. hideRefresh runs even when no list came back.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1607056163_8601e7f628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefresh();
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A null status extra changes nothing.
                String statusString = intent.getStringExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, progressWhenReady remembers the request.
     * onCreateOptionsMenu then shows the indicator when it builds the item.
     */
    private void showRefresh() {
        boolean refreshing = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshing = true;
        }
        progressWhenReady = refreshing;
    }

    /**
     * Also clears progressWhenReady, so the next menu build does not bring the indicator back.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call. Seeking is enabled only while this screen's
     * playlist is the service's.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the service's duration, so progress values are in
                    // the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    int position;
                    // The title is only filled in when none is shown yet, so a message set by a
                    // broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    // A duration of -1 shows as "0:00".
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTimeTotal(TimeFormatter.format(position));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the once-per-second progress updates. They stop by themselves when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call, so only one listener ever
                // forwards seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The service is asked to seek only if it
                        // still plays this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Reached only with a service, since this branch requires one. Play or pause
                // follows isPlaying, so a paused track shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The list is redrawn so that no row keeps a playing mark once this screen no
                // longer follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {

        Intent savePlaylistIntent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.action.SAVE", null, this, Audioplayer_1607056163_8601e7f628_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", "Audioplayer_1607056163_8601e7f628_playlist.json");
        // The list travels through the manager's static slot, so it must be set before the save
        // service starts.
        Audioplayer_1607056163_8601e7f628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Needs timeCurrentView. Once that view exists, the blinker is stopped and the label is left
     * visible, whichever tick it was on.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the controls bar buttons by view id. Play, pause and stop send intents to the
     * service class. Prev and next do so only for the service's own playlist, and otherwise move
     * only the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service. It starts the current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent without checking which playlist the service plays.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // For the service's playlist the service moves on. Otherwise only the local
                // selection moves and nothing plays.
                if (isServicePlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isServicePlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                Playlist.ShuffleMode mode = currentShuffleMode();
                String feedback;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    feedback = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    feedback = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, feedback);
            } else if (id == R.id.indicator_repeat) {
                // set current repetition mode
                Playlist.RepeatMode mode = currentRepeatMode();
                String feedback;
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        feedback = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, feedback);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        feedback = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, feedback);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        feedback = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, feedback);
                        break;
                    // A mode outside the three listed changes nothing and shows no toast.
                    default:
                        break;
                }
            }
        }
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

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, int textColor) {

        // -1 means no swatch color, so the controls bar keeps its background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is applied even when the background is -1. A text color of -1 makes
        // applyColors fall back to the toolbar theme.
        applyColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShare, the share item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so showRefresh and hideRefresh can reach the item later.
            refreshItem = menu.findItem(R.id.refresh);
            // Shows the indicator that was requested before this menu existed.
            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context items encode the action in the group id and the track index in the item id. Both
        // values are set in onPlaylistItemContextMenu.
        int menuId = item.getGroupId(), trackIndex = item.getItemId();
        // An item id of -1 means no track, so the item goes to the base class untouched.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (menuId) {
            // CONTEXT MENU
            case 1:
                // Ringtone
                if (allowRingtone) {
                    // Without WRITE_SETTINGS access (API 23 and up), the system settings screen is
                    // shown first. Its result resumes this request through onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                // Returns true even when the flag is off, so a disabled entry is consumed without
                // any action.
                return true;
            case 2:
                // Notification sound
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                return true;
            case 3:
                // Alarm sound
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                return true;
            case 4:
                // Share
                Intent shareIntent = null;
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String message = nowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        // The share sheet opens only when a message was built.
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the lookup.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            // TRACK CONTEXT MENUS
            case 11:
                // Play pinned
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Only downloadable tracks that are not live streams are handled. Other rows
                    // return true with no action.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        // The play intent targets AudioService directly, so it can run later
                        // without this screen. It carries the track index, the playlist id and the
                        // manager's action prefix.
                        Intent playIntent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607056163_8601e7f628_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TITLE", trackTitle);
                        }
                        // The nested load intent lets the service reload this screen's playlist
                        // file by itself when the download finishes after the activity is gone.
                        Intent loadIntent = Audioplayer_1607056163_8601e7f628_PlaylistManager.createLoadIntent(this, "Audioplayer_1607056163_8601e7f628_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // PendingIntent matching ignores extras, and flags 0 return an existing
                        // match unchanged. Fresh request codes from IdGenerator keep this track
                        // index from being folded into an earlier PendingIntent.
                        PendingIntent playlistIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playlistIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent that carries the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                // Autoplay when item is available (including download finish).
                                audioCacheService.downloadFile(selectedItem.uri, false, true, playlistIntent);
                            } else {
                                // Let AudioCacheService download the item and start playback then.
                                Intent cacheIntent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT", playlistIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                // Pin
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // This case only downloads. Unlike case 11, it sends no autoplay
                            // request.
                            audioCacheService.startDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Reached only with a bound cache service. Without one, cancelling sends
                    // nothing.
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            // Stream and Download are handled the same way here.
            case 14:
            case 15:
                // Stream or Download
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Only acts when this row is the service's current track in the service's
                    // playlist. Pausing another row does nothing.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Clear cache
                if (audioService != null && playlist != null) {
                    boolean contentChanged = false;
                    // When the track is the service's current one, playback is rewound to 0 before
                    // the cache size is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Stop and seek to beginning.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            // Clearing is done by setting the cached size of the row's URI to 0.
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        contentChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        contentChanged = true;
                    }
                    // The rows are redrawn only when a size was actually reset.
                    if (contentChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // The bound service is called directly. Otherwise a DELETE intent starts
                        // the cache service with the row's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained first, since onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607056163_8601e7f628_activity_title);

        // The music controls are inflated before any button lookup, since findViewById finds them
        // only after inflation.
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (layoutStub != null) {

            layoutStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            layoutStub.setInflatedId(ViewStub.NO_ID);
            View view = layoutStub.inflate();

            if (view == null) {
                layoutStub.setVisibility(View.GONE);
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

        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // refreshList, playTrack and the receivers use recyclerView without a null check, so it is
        // assigned here before anything else runs.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size is treated as fixed, so changes to the adapter's contents do not
        // force the RecyclerView to lay itself out again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean savedShowingTrackInfo = false;

        // The saved state brings back the track info dialog, the failed-stream marker, the refresh
        // flags and the status text.
        if (savedInstanceState != null) {

            // Active state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Set when the track info dialog or its lookup was active. A refresh then uses no age
            // limit.
            savedShowingTrackInfo = showingTrackInfo;
            // Read under the same key that onSaveInstanceState writes, with the same spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            filePath = savedInstanceState.getString("TrackInfoFilePath");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // UI state.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle can find the title view here because the controls were inflated
                // above.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. refreshList or onServiceConnected plays this index once.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            /* From notification. */
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load/refresh playlist(s).
        autoPlayFirst = false;
        // No new load starts while the manager is still loading. Expandability is only recomputed
        // on a fresh start, because a restore already carries it.
        if (!Audioplayer_1607056163_8601e7f628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607056163_8601e7f628_track_types, R.array.Audioplayer_1607056163_8601e7f628_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // Limit fetch to once per day if activity state is not being restored.
                if (showingTrackInfo || savedShowingTrackInfo) {
                    // A restored screen with track info open or a lookup pending accepts any
                    // stored age, so the list is not fetched again.
                    maxAge = 0;
                } else {
                    // Refresh max once per day (24h = 86400000ms).
                    maxAge = (long) 1000 * 60 * 60 * 24;
                }

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver handles once onStart has registered it.
                Intent loadIntent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.action.LOAD", null, this, Audioplayer_1607056163_8601e7f628_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", "Audioplayer_1607056163_8601e7f628_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A list that needs no expanding is built in place from the four resource arrays,
                // with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1607056163_8601e7f628/playlist_2";
                builder = builder.fromResources(this, R.array.Audioplayer_1607056163_8601e7f628_track_files, R.array.Audioplayer_1607056163_8601e7f628_track_titles, R.array.Audioplayer_1607056163_8601e7f628_track_descriptions, R.array.Audioplayer_1607056163_8601e7f628_track_types);
                builder.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // No service is bound yet at this point, so refreshList only sets the adapter and
                // the scroll position, and autoplay waits for onServiceConnected.
                refreshList();
            }

        } else {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1607056163_8601e7f628_track_types, R.array.Audioplayer_1607056163_8601e7f628_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh indicator for an expand already running from before.
            if (Audioplayer_1607056163_8601e7f628_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // The picture is not kept with the state: an open dialog 2 gets it loaded again.
        if (showingTrackInfo) {
            updateCoverArtAsync();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme. onToolbarSwatchReady calls this again
        // with the swatch color.
        applyColors(-1);
    }

    /**
     * Builds dialog 2 from the track info layout and dialog 3 as an indeterminate progress dialog.
     * removeDialog elsewhere makes the next showDialog build a new one, which also replaces
     * trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Load view
                LayoutInflater factory = LayoutInflater.from(this);
                final View view = factory.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog, showCoverArt and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = view;
                // Create dialog.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the flag is cleared. The text fields remain until the next
                                // lookup fills them.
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop task when user cancels progress.
                        if (trackInfoTask != null) {
                            // Clearing pendingItem and the task together means a restore will not
                            // restart this lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every show, including the first one after onCreateDialog, so the
        // view always shows the current fields.
        if (id == 2) {
            // Each section is shown only when its text is non-empty. Its heading and divider line
            // are hidden along with it.
            if (showingTrackInfo && trackInfoView != null) {

                // The picture shows if it is already loaded; updateCoverArtAsync shows a later one.
                showCoverArt();

                // Set the title text.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text instead of hiding
                    // the section.
                    String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                // Set the artist text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                // Set the album text.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading),
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                // Set the year text.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading),
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                // Set the SHOUTcast text.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                // Set the detail text.
                View descHeading = trackInfoView.findViewById(R.id.description_heading),
                        descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descTextView != null) {
                        descTextView.setText(infoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog
                            // content has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descTextView != null) descTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the lookup, and the lookup's
            // listener (StreamStatusListener to TrackInfoFailure) replaces it with dialog 2 or a
            // toast.
            final AudioItem item = pendingItem;
            if (item != null) {

                // The listeners fill the tags and the path; the description is the item's own.
                infoDescription = item.description;

                // A live-stream URI whose lookup failed before, as recorded in lastBadHtml, is not
                // queried again. Its dialog shows only the item's own fields.
                if (item.type.isLiveStream()) {
                    // Stream
                    if (isNewHtml(item.uri)) {
                        // pendingItem stays set while the lookup runs, so a restore during the
                        // lookup starts it again. For a URI already known to fail, the else branch
                        // passes DownloadResult.empty(). fillTrackInfo compares that marker by
                        // reference, so only the item's own title and description are filled.
                        pendingItem = item;
                        Downloader shoutcastTask = new Downloader(new Audioplayer_1607056163_8601e7f628_StreamStatusListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        // Known bad source, show what we have.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // File
                    pendingItem = item;
                    TrackInfoListener fileListener = new Audioplayer_1607056163_8601e7f628_TrackTagsListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;

                        try {

                            String trackUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A folder name is joined with a slash. For example, folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3", while an empty or null folder
                            // uses the uri alone.
                            String trackPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;

                            // openFd throws IOException when no asset exists at the path, and the
                            // catch below handles that case.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the info dialog still opens, filled
                            // from the item alone.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1607056163_8601e7f628_PlaylistInfoFallback(this, item));
                            }
                        }
                    } else {
                        UrlTask urlTask = new UrlTask(fileListener);
                        trackInfoTask = urlTask;
                        // A file that is not an asset is read from its URI by UrlTask, which
                        // reports to the same listener.
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dialog 3 was prepared with no pending item, for example after a restore with
                // nothing saved, so it is removed again and the lookup reported as failed.
                if (handler != null) {
                    handler.post(new Audioplayer_1607056163_8601e7f628_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Returns true for the actions handled here. The shuffle entries leave handled false, so
        // super still sees them after the mode has been set.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the current item's web link. Without a service track, it falls back to
                // this list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        // Append web URI.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // scroll back to it.
                saveListIndex();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a list exists. Without one, they are passed to
                // super.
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
            case R.id.goto_current_track:
                // This entry only shows a toast. It never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the stored modes each time the menu is prepared,
        // so changes made on the controls bar show here too.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                MenuItem item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position for the next visit.
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 mirror the kinds passed to requestPermissions. The same 3-to-4
        // mapping as in setRingtoneWithPermission applies.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemPosition still holds the index parked before the request, because
                    // it is cleared only after this switch.
                    setRingtone(pendingItemPosition, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every result, including codes handled by super, so a stale position can never
        // be reused by a later request.
        pendingKind = -1;
        pendingItemPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // Request 50 comes back from the system write-settings screen. If access was
                // granted, the flow re-enters setRingtoneWithPermission, which may still ask for
                // storage permission.
                if (canWriteSettings()) {
                    // Both values must still be parked. A request that a No or a cancel has
                    // cleared does nothing here.
                    if (pendingKind != -1 && pendingItemPosition != -1) {
                        setRingtoneWithPermission(pendingKind, pendingItemPosition);
                    }
                } else {
                    pendingKind = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
                break;
        }

        // super sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reloaded on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.reloadAds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the info dialog fields, the lookup in progress, the
        // failed stream URI, the refresh flags and the title text.
        super.onSaveInstanceState(outState);

        // Active state
        if (pendingItem != null) {
            // Stored only while a lookup is pending. Its presence after a restore marks a lookup
            // to resume.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last value kept in trackInfoScrollY is not saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putString("TrackInfoFilePath", filePath);

        // UI state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService call while a connection is still pending.
        // onStop resets both flags.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running. The intent
            // carries the START action and player type 0.
            Intent startIntent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bound on each start while unbound, and every new connection starts a fresh cache scan.
        if (!cacheBound) {
            bindService(new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created in onStart and dropped in onStop, so service and playlist
        // broadcasts are only handled while the screen is started.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }


        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev9333.app1051329.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_8601e7f628.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the seek bar and title in line with the service before any broadcast arrives.
        updateControls();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The playlist is written back only when it can be expanded, and only if the manager is
        // not already saving.
        if (playlistExpandable && !Audioplayer_1607056163_8601e7f628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the cache scan so it does not run on against a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding also covers a bind still waiting for its connection, which has to be
        // unbound as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Forces these views to be looked up again after a restart.
        titleView = null;
        seekBar = null;

        // Any refresh indicator is hidden and any pending request for it is dropped, since the
        // menu may be rebuilt when the screen returns.
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and picture load and drops the service reference before
        // the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (coverArtTask != null) {
            coverArtTask.cancel(true);
            coverArtTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }
}
