/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * The list is built straight from resource arrays, or a playlist-manager service loads or expands
 * it and replies with local broadcasts. PlaylistManagerReceiver turns those replies into a new
 * Playlist and hands it to the service through selectQueue. AudioServiceReceiver, refreshSeekBar
 * and progressUpdater keep the seek bar, time labels, title and play/pause buttons in step with
 * the service, but only while the service holds the same playlist as this screen. Services are
 * bound and receivers registered in onStart and released in onStop, and the shuffle and repeat
 * modes persist in shared preferences. A row's context menu can show track info, set the track as
 * a system sound after the settings and storage permissions are granted, or share, download, play
 * or delete it.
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
import android.content.res.Resources;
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

import com.ixlerel.dev9333.app1051329.Playlist.RepeatMode;
import com.ixlerel.dev9333.app1051329.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music-control buttons, and PlaylistAdapter calls
 * it back for row taps and row context menus. Most work depends on two asynchronous bindings,
 * audioService and audioCacheService, so nearly every method checks them for null before use.
 */
public class Audioplayer_1607056163_94d47f7376 extends AndromoActivity 
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;

	/** Checks whether the parent activity is reachable. **/
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/** Id used to look up the app name for share text, -1 means not set. */
	int appNameId = -1;
	
	/** Request code for pending permission request. */
	private int pendingPermissionRequest = -1;
	
	/** Playlist index of the track in a pending permission request. */
	private int pendingItemPosition = -1;

	/** Playback cache, cleared when the cache service disconnects. **/
	private PlaybackCache playbackCache;

	/** Player type read from podcast preferences. **/
	private PlayerType playerType = PlayerType.STREAM;

	/** Swatch color applied to the music controls. */
	private int toolbarColor;
	
	/** Toast message. **/
	private Toast toast = null;
	
	/** Text shown as track title. */
	private String statusText;
	
	/** Normal text color. */
	private int activeColor = -536870913;
	
	/** Inactive 'grayed' color for view backgrounds, icons. */
	private int inactiveColor = -536870913;
	
	/** Track context menu option. */
	private boolean showRingtoneOption = true;

	/** Track context menu option. */
	private boolean showNotificationOption = true;

	/** Track context menu option. */
	private boolean showAlarmOption = true;
	
	/** Track context menu option. */
	private boolean showShareOption = false;

	/** Show the share action in the toolbar. */
	private boolean showShareAction = false;

	/** True if service is bound to activity. **/
	private boolean audioServiceBound = false;
	
	/** Visibility toggled by the blink timer. */
	private boolean timeBlinkVisible = false;

	/** Handler on the UI thread. */
	private final Handler mainHandler = new Handler();
	
	/** Current display rotation. */
	private int displayRotation = -1;
	
	/** True if bind requested. */
	private boolean bindRequested = false;
	
	/** True if bound to AudioCacheService. **/
	private boolean cacheBound = false;
	
	/** Audio cache service. **/
	private AudioCacheService audioCacheService;
	
	/** True to perform pending auto-play after service connected. */
	private boolean autoPlayFirst;
	
	/** Play specified track when list is loaded. */
	private int pendingAutoPlayTrack = -1;
	
	/** Playlist shown in this activity. **/
	private Playlist playlist;
	
	/** Bound audio service. **/
	private AudioService audioService;
	
	/** Receiver for AudioService broadcasts. */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** Receiver for SetRingtoneService broadcasts. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Receiver for PlaylistManager broadcasts. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Obtained in onCreate, before onStart registers the three receivers through it. onStop
	 * unregisters them through the same instance.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A new task is created each time the cache service connects. onStop cancels it, and the
	 * task's loop checks isCancelled between items so it can stop partway through.
	 */
	private CacheSyncTask cacheSyncTask = null;

	/** View containing track info for dialog. */
	private View trackInfoView;

	/** Remember scroll Y position for dialog. **/
	int trackInfoScrollY;

	/** Fields to display in track info dialog. */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/** Item whose track info is being loaded. */
	AudioItem pendingTrackInfoItem;

	/**
	 * Holds the running track-info lookup started from onPrepareDialog for dialog 3. The progress
	 * dialog's cancel listener and onDestroy cancel it, and clearTrackInfoTask forgets it once a
	 * result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Marked volatile so a write made on one thread is visible on another. isNewHtml compares a
	 * stream URI with it, and an equal URI skips the network lookup and shows an empty result. It
	 * is saved in the instance state and restored in onCreate.
	 */
	volatile String lastBadHtml;

	// true if the file list can be expanded
	private boolean listExpandable;

	// True while a configuration change retains this instance
	private boolean retainingInstance;

	// Playlist RecyclerView
	protected RecyclerView recyclerView;

	// Playlist view LayoutManager
	protected LinearLayoutManager layoutManager;

	// Animated while expanding list, null if not displayed
	private MenuItem refreshMenuItem;

	// True when we should start animating the progress icon
	private boolean progressWhenReady;

	// True if we need to add a refresh action to the menu
	private boolean needRefreshAction;

	/** True if track info dialog is currently visible. */
	boolean showingTrackInfo;

	/**
	 * Get text describing the specified audio item for currently active track.
	 * @param item Item to be described.
	 * @return Description of the track and URI, if available.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Starts empty so that both the null-item case and the case with no title and no URI
		// format the listening_to string with an empty argument.
		String text = "";
		if (item == null) {
			return getString(R.string.listening_to, text);
		}

		String itemText = "";

		// A title is needed before any artist, album or year is shown. Without a title only the
		// URI is used, and hasWebLink is not consulted on that path.
		if (item.title != null && item.title.length() > 0) {
			itemText = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			// The nested branches put ", " only between parts that are present. With artist "A",
			// no album and year "1999", the title "Song" becomes "Song (A, 1999)". With only an
			// album "B" it becomes "Song (B)".
			if (haveArtist || haveAlbum || haveYear) {
				itemText += " (";
				if (haveArtist) {
					itemText += artist;
					if (haveAlbum) {
						itemText += ", " + album;
						if (haveYear) {
							itemText += ", " + year;
						}
					} else {
						if (haveYear) {
							itemText += ", " + year;
						}
					}
				} else {
					if (haveAlbum) {
						itemText += album;
						if (haveYear) {
							itemText += ", " + year;
						}
					} else {
						if (haveYear) {
							itemText += year;
						}
					}
				}

				itemText += ")";
			}

			// A web link follows the title and its parenthetical after one space, as in "Song (A)
			// " followed by the URI.
			if (item.hasWebLink()) {
				if (itemText.length() > 0) {
					itemText += " ";
				}
				itemText += item.uri;
			}
		} else if (item.uri != null && item.uri.length() > 0) {
			itemText = item.uri;
		}

		// Both branches go through the same format string, so a caller always gets the
		// listening_to prefix, even when nothing about the item could be described.
		if (itemText.length() == 0) {
			text = getString(R.string.listening_to, text);
		} else {
			text = getString(R.string.listening_to, itemText);
		}

		return text;
	}

	/**
	 * Runs on each successful bind. It mirrors service state into the controls, reconciles the
	 * activity's playlist with the service's playlist, and then runs any auto-play that was
	 * waiting for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {

			// The binder must be a ServiceBinder. The null checks below allow
			// serviceReference.get() to yield nothing, and in that case only the seek bar refresh
			// and the indicators run.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			
			// Runs right after binding so that the seek bar, times, title and buttons show what
			// the service is already doing, such as a track started from another screen.
			refreshSeekBar();

            if (audioService != null) {
            	// A session for this list that was left paused resumes the blinking current-time
            	// label after the activity binds again.
            	if (isPlayingCurrentPlaylist()) {
            		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            			if (blinkTimer != null) {
            				blinkTimer.start();
            			}
            		}
            	}
            }

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has no list, so it gets ours. Retry and auto-play state are
				// cleared before any auto-play below. A service that is playing a different
				// playlist is left alone, so a list started from another screen keeps playing.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Preserve play order from service.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					// The adapter is given the service's Playlist object so the rows follow the
					// service's play order. recyclerView is read without a null check, so this
					// relies on onCreate having created it.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// A track index from the launching intent wins over autoPlayFirst. Both are
				// cleared so they play only once. Unlike refreshPlaylistView, this path plays
				// without checking whether the service is stopped or paused.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
        	// The indicators read the modes through getShuffleMode and getRepeatMode, which take
        	// saved preferences first, so the icons match what the service was just given.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
		}
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared here. The audioService reference stays set until onDestroy.
        	audioServiceBound = false;
		}
    };
    
	/**
	 * On connect this picks the cache files the service works with and starts CacheSyncTask, which
	 * checks each row's cache state against the files on storage and the current playback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast binder interface to the service type we expect.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Both file names are fixed strings. One sets the service's current cache file and the
			// other preloads the per-screen cache file, before any sync reads cache items.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadCacheFile("Audioplayer_1607056163_94d47f7376_cache.dat");

			// The rows' cache states are brought in line once the cache service is there.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1607056163_94d47f7376.this;
			// The activity field must be set before execute, because doInBackground reads the
			// playlist and services only through it.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache reference goes away with the service, so the next connection has to supply
			// it again.
			playbackCache = null;
		}
	};
	
	/**
	 * Each run flips the current-time label between visible and invisible, which makes the time
	 * blink while paused. How often it runs is decided by Blinker, and stopTimeBlink ends the
	 * blinking and forces the label visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {

		@Override
		public void run() {
			TextView textView = time_current;
			if (textView != null) {
				// The label takes the state held in the flag and then the flag flips. Starting
				// from false, the first run hides the label and the second shows it.
				textView.setVisibility(timeBlinkVisible ?
						View.VISIBLE :
							View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

    /**
     * Refreshes seek bar and current time while playing.
     */
    private Runnable progressUpdater = new Runnable() { 
        @Override
        public void run() {
        	// The field is read once into a local, so the null check and the calls below use the
        	// same reference.
        	AudioService service = audioService;
        	if (service == null) {
        		return;
        	}
        	SeekBar progressBar = seekBar;
        	if (progressBar != null) {
        		int currentPosition = service.getCurrentPosition();
        		// The service reports -1 when it has no position. The label then shows "0:00"
        		// instead of a formatted time.
        		if (currentPosition != -1) {
        			progressBar.setProgress(currentPosition);
        			setCurrentTimeText(TimeFormatter.format(currentPosition));
        		} else {
        			progressBar.setProgress(currentPosition);
        			setCurrentTimeText("0:00");
        		}
		        // The updater posts itself again only while playing, so the one-second loop ends
		        // on its own once playback pauses or stops. refreshSeekBar starts it again.
		        if (service.isPlaying()) {
		        	// check again in 1 second
		            progressBar.postDelayed(progressUpdater, 1000);
		        }
        	}
        }
    };
    
    /**
     * Cached views are looked up lazily with findViewById. onStop clears track_title and seekBar,
     * so they are found again after a restart.
     */
    private ImageButton play;
    private ImageButton pause;
    private TextView time_current;
    private TextView time_total;
    private TextView track_title;
    private SeekBar seekBar;
	
	/**
	 * True if playlist shown in the current activity is currently selected
	 * for playback by the audio service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Used as the gate for service-driven UI. It is false while unbound, before a playlist
		// exists, or while the service plays a different playlist as judged by isSamePlaylist.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Read saved shuffle mode.
	 * @return Saved shuffle mode, or null if no preferences are available.
	 */
	private ShuffleMode getSavedShuffleMode() {
		// SEQUENTIAL is the default when the key is missing, so the method returns null only when
		// no preferences object is available. Enum.valueOf throws IllegalArgumentException if the
		// stored text is not a ShuffleMode name.
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Read saved repeat mode.
	 * @return Saved repeat mode, or null if no preferences are available.
	 */
	private RepeatMode getSavedRepeatMode() {
		// Works like getSavedShuffleMode, with OFF as the default when REPEAT_MODE was never
		// stored.
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/** Persist state for current list. */
	private SharedPreferences getPrefs() {
		// This named preferences file holds only the shuffle and repeat keys. Scroll position and
		// track state go to getPreferences instead, which is private to this activity class.
		return getSharedPreferences("com.ixlerel.dev9333.app1051329.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Return the appropriate shuffle mode to use for this playlist.
	 * @return Appropriate shuffle mode for this list.
	 */
	private ShuffleMode getShuffleMode() {
		// The fallback order is the playlist's own mode, then the service's mode, then SEQUENTIAL.
		// Because the saved value defaults to SEQUENTIAL, the fallbacks apply only when no
		// preferences are available.
		ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				// look up mode from playlist
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				// look up mode from service
				mode = audioService.getShuffleMode();
			} else {
				// use default mode
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Return the appropriate repeat mode to use for this playlist.
	 * @return Appropriate repeat mode for this list.
	 */
	private RepeatMode getRepeatMode() {
		// Has the same fallback order as getShuffleMode, ending at OFF.
		RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				// look up mode from playlist
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				// look up mode from service
				mode = audioService.getRepeatMode();
			} else {
				// use default mode
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/** Persist scroll position for current list. */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first completely visible row is stored. NO_POSITION, when no row is fully
			// visible, is stored as 0 so that restoring scrolls to the top.
			int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentItem == RecyclerView.NO_POSITION) {
				currentItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentItem);
					if (playlist != null) {
						// The player state and current index are written next to the scroll index.
						// restoreScrollPosition reads back only listIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		} 
	}

	/** Restore scroll position for current list. */
	private void restoreScrollPosition() {
		// With no saved value it scrolls to index 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int currentItemIndex = 0;
		if (prefs != null) {
			currentItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentItemIndex);
			}
		}
	}

	/**
	 * Refresh UI for current playlist.
	 */
	private void refreshPlaylistView() {
		// Needs recyclerView from onCreate. Before that, nothing happens, including any pending
		// auto-play.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as both row-click and
			// context-menu listener. Later calls only swap in the current playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1607056163_94d47f7376));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll is restored after the adapter has its data, so the position refers to rows
		// that exist.
		restoreScrollPosition();
		// auto-play a pending track
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Auto-play starts only if the service is stopped, or is paused on another
				// playlist. If the service is already playing this list, a pending track index is
				// dropped without playing it.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(pendingAutoPlayTrack);					
				}
				// The pending index is cleared whether or not it played, so a later refresh does
				// not try it again.
				pendingAutoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, return without touching autoPlayFirst.
				return;
			}
			// Reached after either auto-play branch, so autoPlayFirst is consumed exactly once
			// even when the service was busy.
			autoPlayFirst = false;
		}
	}

	/**
	 * Set repeat mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Applies the mode in four places in turn: the service, the local playlist, the indicator
		// and the saved preference. mode must not be null because mode.name() is stored.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
        // A null or empty message updates state without a toast, which is how the options-menu
        // items call it.
        if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update repeat indicator to reflect specified repeat mode.
	 * @param mode Repeat mode to reflect.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		// OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one
		// icon, and ALL_TRACKS the plain icon, both in the active color. Nothing is drawn when the
		// icon is not in the layout.
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon == null) {
			return;
		}
		int color;
		Resources res = getResources();
		switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);	
	}

	/**
	 * Set shuffle mode.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		// Choosing SHUFFLE reshuffles the local playlist every time. Choosing SEQUENTIAL only
		// changes the mode field here and does not reorder anything.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
        Playlist servicePlaylist = null;
        if (audioService != null) {
        	servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = mode;
        	// The service's playlist is shuffled only when there is no local playlist, or when
        	// hasSameOrder reports that the two orders differ.
        	if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
    			servicePlaylist.shuffle();
        	}
        }
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Update shuffle mode indicator.
	 * @param mode Shuffle mode to reflect.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		// Only SEQUENTIAL and unknown modes reset the drawable. SHUFFLE keeps the current drawable
		// and only tints it with the active color.
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon == null) {
			return;
		}
		int color;
		Resources res = getResources();
		switch (mode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIcon.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons report to okListener, which tells them apart by the which argument. Back or
		// an outside tap goes to cancelListener.
		AlertDialog dialog = new AlertDialog.Builder(this).
				setMessage(msg).
				setPositiveButton(android.R.string.yes, okListener).
				setNegativeButton(android.R.string.no, okListener).
				setOnCancelListener(cancelListener).
				create();
		dialog.show();
	}
	
	/**
	 * Show or hide play and pause buttons depending upon specified playback status.
	 * @param isPlaying Playback status to reflect in buttons.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is visible and play hidden only while the service is playing this screen's
		// playlist. Playback of another list leaves the play button showing.
		boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (play == null) {
			play = (ImageButton)findViewById(R.id.play);
		}
		if (play != null) {
			if (isPlayingThisPlaylist) {
				play.setVisibility(View.GONE);
			} else {
				play.setVisibility(View.VISIBLE);
			}
		}
		if (pause == null) {
			pause = (ImageButton)findViewById(R.id.pause);
		}
		if (pause != null) {
			if (isPlayingThisPlaylist) {
				pause.setVisibility(View.VISIBLE);
			} else {
				pause.setVisibility(View.GONE);
			}
		}
	}
	
	private void requestStoragePermissionAndSet(int permissionType,
			int position) {
    	// Stored before any dialog so the permission callbacks can finish the request. position
    	// is the playlist index from the context menu, and permissionType carries the
    	// menu group id.
    	pendingPermissionRequest = permissionType;
    	pendingItemPosition = position;
		// Without storage permission it either explains first, when the system asks for a
		// rationale, or requests the permission at once. The group id is used as the request code
		// so onRequestPermissionsResult can tell which sound type to set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
	
			// Should we show an explanation? 
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingPermissionRequest is used as the request
                                    // code, and it holds the same group id as permissionType.
                                    ActivityCompat.requestPermissions(Audioplayer_1607056163_94d47f7376.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                    			pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                    		    	// A refusal or any other button clears the pending request, so
                    		    	// a later permission result has nothing to continue.
                    		    	pendingPermissionRequest = -1;
                    		    	pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
		        		   	pendingPermissionRequest = -1;
	        		    	pendingItemPosition = -1;
						}
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
		} else {
			// The permission is already held, so the sound is set at once. Group 1 maps to a
			// ringtone, 2 to a notification sound and 3 to an alarm, and any other value sets
			// nothing.
			switch (permissionType) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			// reset pending permission type
    	    pendingPermissionRequest = -1;
    	    pendingItemPosition = -1;
		}
	}

	/**
	 * Asks the user to open the system screen that allows writing settings. The chosen type and
	 * position are stored first, because the flow continues in onActivityResult with request code
	 * 50.
	 */
	private void requestWriteSettingsPermission(int permissionType,
			int position) {
    	pendingPermissionRequest = permissionType;
    	pendingItemPosition = position;
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings screen for this app.
						intent.setData(Uri.parse("package:com.ixlerel.dev9333.app1051329"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    	pendingPermissionRequest = -1;
    	    	    	pendingItemPosition = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
    	    	pendingItemPosition = -1;
			}
        });
	}

	/**
	 * Set audio track as a system sound.
	 * @param position Playlist index of file to set as system sound.
	 * @param soundType Sound type to set, as defined in RingtoneManager.
	 */
	private void setAsSound(int position, int soundType) {
		// External storage must be mounted first. Then the playlist, a valid index, a non-live
		// track and, for ringtones only, a telephony-capable device are required. A failed check
		// shows a toast, and otherwise SetRingtoneService does the work.
		if (!isExternalStorageMounted()) {
			// getSoundTypeName throws for any type other than ringtone, notification or alarm, so
			// soundType must be one of those three.
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
		    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		    toast.show();
			return;
		}
    	if (playlist != null) {
    		AudioItem item = null;
    		// An index rejected by isValidIndex, such as a cleared pending position of -1, leaves
    		// item null and leads to the could-not-get-item toast.
    		if (playlist.isValidIndex(position)) {
    			item = playlist.getItem(position);
    		}
    		if (item != null) {
				if (item.type.isLiveStream()) {
					Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)),
							Toast.LENGTH_LONG);
	    			toast.show();
				} else if (!hasTelephony() &&
						soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
	    			toast.show();
				} else {
					// The item, the playlist's folder and the sound type travel as extras. The
					// service reports back with the RINGTONE_SET or ERROR broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
	    	} else {
				Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Receive broadcasts from SetRingtoneService.
	 * @see android.content.Intent
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both results match an action, and the receiver takes no action on either.
			if ("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev9333.app1051329.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Hand the specified playlist to the audio service, keeping its current track.
	 */
	private void selectQueue(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the track the service is on. It refuses
		// only when the service holds a different list that is neither the current playlist nor
		// the same playlist as the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// Callers set playlist to the new list before calling, so this compares the
				// service's list with the new list object. If they are identical, the index search
				// is skipped and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item matches the service's current
					// item. For example, index 2 holding the playing track makes the new list
					// current at 2. Otherwise the new list is searched for the item and then for
					// its URI, and -1 results when nothing is playing.
					int index = servicePlaylist.getCurrentIndex();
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the playback state lets the new list's rows show the same playing or
				// paused status.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// When the service has no playlist, it gets the new one directly with no index
			// matching.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Receive broadcasts from PlaylistManager and update Activity state
	 * @see android.content.Intent
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it records whether the service was on
				// the old list or had none. In either case the new list is pushed to the service
				// below.
				boolean wasPlayingList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager exposes the loaded list through a static accessor, not through the
				// broadcast. A null result leaves the screen unchanged.
				Playlist newList = Audioplayer_1607056163_94d47f7376_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// The saved modes override whatever modes the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectQueue(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a load triggers a save here. An expansion is started with
					// SAVE_AFTER_EXPANDING set, so the manager saves that one itself.
					savePlaylist();
					if (wasPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
		        	refreshSeekBar();

        			// The blink restarts when the service is paused on the list that just loaded.
        			final Blinker blinker = blinkTimer;
		            if (audioService != null) {
		            	if (isPlayingCurrentPlaylist()) {
		            		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		            			if (blinker != null) {
		            				blinker.start();
		            			}
		            		}
		            	}
		            }

				}
			} else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expanded list not available, create a new list
				startPlaylistExpand();
			} else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audioplayer_1607056163_94d47f7376_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectQueue(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlayingList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner stops after an expansion even when no list came back.
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.ERROR".equals(action)) {
				String exceptionStatus = intent.getStringExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.STATUS");
				if (exceptionStatus != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes anything, by stopping the spinner.
					PlaylistStatus result = PlaylistStatus.valueOf(exceptionStatus);
					switch (result) {
					case ERROR_EXPANDING:
						// stop progress animation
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
	 * Receive broadcasts from AudioService and update Activity state
	 * @see android.content.Intent
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays another list or is unbound, so
			// another screen's playback never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and must name a PlaybackState, because valueOf
				// throws for null or unknown text.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the service's title, switches to the pause button, stops
				// blinking and resets progress to 0 and "0:00".
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
		            stopTimeBlink();
					SeekBar seek = seekBar;
					if (seek != null) {
						seek.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// seekBar may be null after onStop cleared it, so it is found again. The title is
				// blanked unless it already shows the no-track text.
				case Stopped:
					final SeekBar seek1 = seekBar;
					if (seek1 != null) {
						seek1.setProgress(0);
					} else {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
		            stopTimeBlink();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing goes through refreshSeekBar, which sets the duration and restarts
					// the one-second progress updater.
					refreshSeekBar();
					updatePlayPauseButtons(true);
		            stopTimeBlink();
					break;
				case Paused:
					// Paused makes the current time blink until stopTimeBlink stops it.
					updatePlayPauseButtons(false);
					Blinker blinker = blinkTimer;
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows so the playing indicator follows.
				// recyclerView is assumed to exist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED".equals(action)) {
					SeekBar seek1 = seekBar;
					if (seek1 != null) {
						// The position defaults to 0 when the extra is missing, and it is fed to
						// the seek bar and the time label.
						int currentPosition = intent.getIntExtra("com.ixlerel.dev9333.app1051329.extra.SEEK_POSITION", 0);
						seek1.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				} else if ("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track message. Non-empty text is blanked while the
					// service is stopping, unless no-track is already showing.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
		            	if (audioService != null &&
		            			audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
		            			statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
		            		// blank out track name message while stopping
		            		text = "";
		            	}
					}
					setTrackTitle(text);
				} else if ("com.ixlerel.dev9333.app1051329.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ixlerel.dev9333.app1051329.broadcast.ERROR".equals(action)) {
					// A null error message leaves the title unchanged.
					String statusMessage = intent.getStringExtra("com.ixlerel.dev9333.app1051329.extra.ERROR_MESSAGE");
					if (statusMessage != null) {
						setTrackTitle(statusMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Receive broadcasts from AudioCacheService.
	 * @see android.content.Intent
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirror the playback status of the audio service in the seek bar,
	 * time and title views.
	 */
	private void refreshSeekBar() {
		// The seek bar is found again on every call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
        AudioService service = audioService;
        if (service != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (service.hasTrack()) {
				// The seek bar's range is the track duration, so positions from the service map
				// straight onto progress. For example, 45000 of 180000 puts the thumb a quarter of
				// the way along.
				seekBar.setMax(service.getDuration());
				// don't overwrite play/pause message
				if (track_title == null ||
					statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(service.getNowPlayingText());
				}
				int currentPosition = service.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = service.getDuration();
				// A duration of -1 means unknown, and the total time shows "0:00".
				if (totalTime != -1) {
					setTotalTimeText(TimeFormatter.format(totalTime));
				} else {
					setTotalTimeText("0:00");
				}
				if (service.isPlaying()) {
		        	// check again in 1 second
		            seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// respond to user changes
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
            updatePlayPauseButtons(service.isPlaying());
		} else {
			// clear & disable
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            
            setTrackTitle(getString(R.string.no_track));

   			stopTimeBlink();
     		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Audioplayer_1607056163_94d47f7376_PlaylistManager.class);
		// A fresh list shell with the same id as the resource-built list in onCreate is registered
		// as the manager's current playlist. The intent then carries only resource ids, the file
		// name and the save flag.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1607056163_94d47f7376/playlist_6";
		builder.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audioplayer_1607056163_94d47f7376_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607056163_94d47f7376_track_files);
		intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607056163_94d47f7376_track_titles);
		intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607056163_94d47f7376_track_descriptions);
		intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607056163_94d47f7376_track_types);
		intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", "Audioplayer_1607056163_94d47f7376_playlist.json");
		intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The result comes back as PLAYLIST_EXPANDED or ERROR. The spinner starts now, or is
		// deferred until the menu exists.
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Save the playlist to a file that can be loaded by another activity.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audioplayer_1607056163_94d47f7376_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME", "Audioplayer_1607056163_94d47f7376_playlist.json");
		// The manager's static current playlist is set before the SAVE intent starts, because the
		// intent carries only the file name.
		Audioplayer_1607056163_94d47f7376_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// true if the parent activity is reachable
	@Override
	protected boolean isParentReachable() {
		// parentChecker is static, so all instances of this activity share it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// true if this is a detail activity
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// The parent class names come from a string-array resource, not from code.
		String[] parentClasses = res.getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// content type description
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// title text for this activity
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1607056163_94d47f7376_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before onStart, which registers all local receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1607056163_94d47f7376_activity_title);

		// make sure we have these controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All control buttons route to onClick. Buttons missing from the layout are skipped.
		if (play == null) {
			play = (ImageButton)findViewById(R.id.play);
		}
		if (play != null) {
			play.setOnClickListener(this);
		}
		if (pause == null) {
			pause = (ImageButton)findViewById(R.id.pause);
		}
		if (pause != null) {
			pause.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			indicator_shuffle.setOnClickListener(this);
		}
		ImageButton indicator_repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setOnClickListener(this);
		}

		// recyclerView must exist in the layout, because it is used here and later without null
		// checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once and later used to name the app in share text.
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restores the last title so it shows before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The spinner and menu flags survive recreation so onCreateOptionsMenu can start the
			// spinner again.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			listExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Extract auto-play track index if any
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is the row index to play once the list and service are ready, and -1
			// means none.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// Only when the manager is idle does this screen start a load or build the list. Otherwise
		// the running operation's broadcast supplies the list.
		if (!Audioplayer_1607056163_94d47f7376_PlaylistManager.isLoadingOrExpanding(this)) {
			listExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1607056163_94d47f7376_track_types,
					R.array.Audioplayer_1607056163_94d47f7376_track_files);
			// An expandable list is loaded from the saved JSON file if it is at most one day old
			// (86,400,000 ms), or always reloaded with age 0 when the track info was showing. A
			// missing file leads to PLAYLIST_NOT_LOADED and then an expansion.
			if (listExpandable) {
				// Load an expanded playlist
				needRefreshAction = true;
				// retrieve previously saved list
				long maxAgeMillis = 60 * 60 * 24 * 1000; // 1 day
				if (savedShowingTrackInfo) {
					// force full reload
					maxAgeMillis = 0; 
				}
				Intent loadIntent = new Intent("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.action.LOAD",
						null,
						this,
						Audioplayer_1607056163_94d47f7376_PlaylistManager.class);
				loadIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.FILENAME",
						"Audioplayer_1607056163_94d47f7376_playlist.json");
				loadIntent.putExtra("com.ixlerel.dev9333.app1051329.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			} else {
				// create this list from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audioplayer_1607056163_94d47f7376/playlist_6";
				builder = builder.fromResources(this,
						R.array.Audioplayer_1607056163_94d47f7376_track_files,
						R.array.Audioplayer_1607056163_94d47f7376_track_titles,
						R.array.Audioplayer_1607056163_94d47f7376_track_descriptions,
						R.array.Audioplayer_1607056163_94d47f7376_track_types);
				builder.addMode = Playlist.PlaylistAddMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the expandable flags are recomputed only on a fresh
			// start, and a restored instance keeps its saved flags.
			if (savedInstanceState == null) {
				listExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1607056163_94d47f7376_track_types,
						R.array.Audioplayer_1607056163_94d47f7376_track_files);
				needRefreshAction = listExpandable;
			}
			if (Audioplayer_1607056163_94d47f7376_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(
				AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        if (display != null) {
        	// Stores the rotation once at creation.
        	displayRotation = display.getRotation();
        }

		// Passing -1 picks colors from the toolbar theme until a toolbar swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Change colors of UI elements based upon specified active color, typically
	 * a color extracted from the current toolbar image.
	 * @param selectedtoolbarColor Color to apply as active color, or -1 to
	 * use the toolbar theme's color.
	 */
	private void applyThemeColors(int selectedtoolbarColor) {
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		// With -1 and no toolbar theme, activeColor keeps its previous value. inactiveColor then
		// equals activeColor unless a toolbar theme derives a dimmer color.
		if (selectedtoolbarColor == -1) {
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = selectedtoolbarColor;
		}
		
		// tint controls with inactive version when inside special theme
		inactiveColor = activeColor;
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.createThemedContext(this, toolbarTheme),
					activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, mode);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, mode);
		}

		TextView content = (TextView)findViewById(R.id.track_title);
		if (content != null) {
			content.setTextColor(activeColor);
		}
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, mode);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, mode);
		}

		// Shuffle and repeat start in the inactive color here. updateShuffleIndicator and
		// updateRepeatIndicator recolor them for the real modes.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, mode);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, mode);
		}

		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(activeColor);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start, so a changed preference applies without recreating the
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to audio service
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
			bindService(intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// cacheBound becomes true only in onServiceConnected.
		if (!cacheBound) {
			bindService(new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// register all local broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev9333.app1051329.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null){
			IntentFilter intentFilter = 
				new IntentFilter("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev9333.app1051329.Audioplayer_1607056163_94d47f7376.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
			}
		}

		// Before the service connects this clears the controls, and onServiceConnected refreshes
		// them again.
		refreshSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This flag is set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen. If writing is now allowed
		// and both pending values are set, the storage-permission step runs. Otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemPosition != -1) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingItemPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup in progress is saved as its item, so onCreate treats it as a showing dialog and
		// forces a reload.
		if (pendingTrackInfoItem != null) {
			// stash track info we're waiting for
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing. Otherwise the last stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null) {
				trackInfoScrollY = child.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", listExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saving on pause keeps the list position and current track even if the process is killed
		// afterwards.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (listExpandable && !Audioplayer_1607056163_94d47f7376_PlaylistManager.isSavingOrExpanding(Audioplayer_1607056163_94d47f7376.this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// Cancelling stops the background sync from reading activity state after the services
			// are unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only when bound or a bind is requested. unbindService throws
		// IllegalArgumentException for a connection that isn't bound.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes the next access look them up again.
		track_title = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	/**
	 * Update Activity state in response to title change.
	 * @param newTitle
	 */
	private void setTrackTitle(String newTitle) {
		// statusText is kept even when no title view exists yet. It is saved across recreation and
		// checked to avoid overwriting messages.
		statusText = newTitle;
		if (track_title == null) {
			track_title = (TextView)findViewById(R.id.track_title);
		}
		if (track_title != null) {
			track_title.setText(newTitle);
		}
	}
	
	/**
	 * Show the current playback time.
	 * @param newTrackTime
	 */
	private void setCurrentTimeText(String newTrackTime) {
		// time_current is found lazily. The blink runnable and stopTimeBlink read the same field.
		if (time_current == null) {
			time_current = (TextView)findViewById(R.id.time_current);
		}
		if (time_current != null) {
			time_current.setText(newTrackTime);
		}
	}

	/**
	 * Show the total track time.
	 * @param newTrackTime
	 */
	private void setTotalTimeText(String newTrackTime) {
		if (time_total == null) {
			time_total = (TextView)findViewById(R.id.time_total);
		}
		if (time_total != null) {
			time_total.setText(newTrackTime);
		}
	}
	
	private static String getEventName() {
		// Lower-casing "Audio" gives the event name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: // track info
			// Dialog 2 inflates a new info view each time it is created, and onPrepareDialog fills
			// that view. OK and cancel both clear showingTrackInfo so a recreated activity does
			// not reopen it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog alertDialog = new AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			dialog = alertDialog;
			break;
		case 3: // downloading track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup, forgets the pending item and
			// removes dialog 3, but only when a task exists.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
            dialog = super.onCreateDialog(id);
            break;
		}
		return dialog;
	}

	/** True if the cached file exists on storage. */
	private boolean isCachedFilePresent(String fileName) {
		// True only with the cache service bound and a non-empty file name that exists on storage.
		// Turning caching off makes the callers treat every file as gone.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}
	
	/**
	 * Runs on a background thread and reads activity fields through its activity reference. It
	 * brings each row's cache state in line with the files on storage, the caching preferences and
	 * the current playback, and reports whether any row needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audioplayer_1607056163_94d47f7376 activity;
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean callNotify = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// synchronize playlist with cache state
				boolean caching = PreferenceFlags.isCachingEnabled();
				boolean queuing = PreferenceFlags.isQueuedDownloadEnabled();
				if (activity.audioService != null) {
					boolean inSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, the current item is AudioItem.empty(), so isCurrent is
					// tested against an empty item and not the service's track.
					AudioItem currentItem = inSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int index = 0, count = activity.playlist.size(); index < count; index++) {
						// Checked for each item so that cancel in onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrent = item.isSameItem(currentItem);
							if (activity.audioCacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								// reset state based upon file existence and preference
								CacheItem.CacheState state = null;
								// A downloaded item loses its flag when caching is off or its file
								// is gone. For example, with caching disabled every downloaded row
								// is reset.
								if (cacheItem.downloaded) {
									// downloaded file may have been deleted
									boolean cleared = !(caching && activity.isCachedFilePresent(cacheItem.fileName));
									if (cleared) {
										activity.audioCacheService.setItemDownloaded(itemUri, false);
										callNotify = true;
									}
								} else {
									// An item in the DOWNLOADED state without the flag becomes
									// NONE when its file is missing, or is flagged as downloaded
									// when the file exists.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// item is loaded, but may have been moved/deleted
										boolean cleared = !(caching && activity.isCachedFilePresent(cacheItem.fileName));
										if (cleared) {
											activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemDownloaded(itemUri, true);
										}
										callNotify = true;
									}
								}
								state = cacheItem.state;
								// With queued downloads enabled, QUEUED items restart if they are
								// downloadable and not live streams.
								if (queuing && state == CacheItem.CacheState.QUEUED) {
									// resume queued downloads
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.startDownload(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING states on rows other than the service's
									// current track become STOPPED.
									if (!inSamePlaylist || !isCurrent) {
										// reset items that are no longer playing
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
										callNotify = true;
									}
								}
							}
							
							// set state for the current track
							if (inSamePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
										callNotify = true;
									} else {
										activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
										callNotify = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
									callNotify = true;
								}
							}
						}
					}
				} else {
					// no audio service available
					for (int index = 0, count = activity.playlist.size(); index < count; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								// reset state based upon file existence and preference
								if (cacheItem.downloaded) {
									// downloaded file may have been deleted
									boolean cleared = !(caching && activity.isCachedFilePresent(cacheItem.fileName));
									if (cleared) {
										activity.audioCacheService.setItemDownloaded(itemUri, false);
										callNotify = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// item is loaded, but may have been moved/deleted 
										boolean cleared = !(caching && activity.isCachedFilePresent(cacheItem.fileName));
										if (cleared) {
											activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemDownloaded(itemUri, true);
										}
										callNotify = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(callNotify);
		}

		@Override
		protected void onPostExecute(Boolean shouldNotify) {
			// A cancelled task does not touch the views. Otherwise the adapter is redrawn on the
			// UI thread only when a state changed.
			if (isCancelled()) {
				return;
			}
			if (shouldNotify && activity.recyclerView != null) {
				// update adapter views
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void onPlaylistItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		}
		// start service with intent extras to play audio item
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the item is looked up, so the playlist's current index
			// changes even when playback cannot start.
			playlist.setCurrentIndex(index);
		}

    	// start service with intent extras to play audio item
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so recyclerView must exist. With no item or no bound
		// service, nothing plays.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null &&
				audioService != null) {
			// The service is given this playlist and a clean retry and auto-play state before the
			// play intent names the row by TRACK_INDEX.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			// identify item to be played
			audioIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", index);

			// start playback
			startService(audioIntent);
			// The cached title view is cleared after the play intent starts. If the service is not
			// bound yet, the same intent is used to bind, and a bound service refreshes the seek
			// bar at once.
			track_title = null;
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(audioIntent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	@Override
	public void onClick(View v) {
    	if (v != null) {
			switch (v.getId()) {
			case R.id.play:
		    	if (audioService != null) {
        		    // Play hands this playlist to the service and plays its current index, or
        		    // index 0 without a playlist.
        		    audioService.setPlaylist(playlist);
        		    audioService.retryCount = 0;
	            	Intent intent = new Intent(
                            audioService.getPlayAction(),
	            			null,
	            			this,
	            			audioService.getClass());
	            	// identify item to be played
	    			intent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX",
	    					playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
	            	// start playback
	            	startService(intent);
	    			getEventName();
	    			getActivityTitleForAnalytics();
	 	        }
				break;
			case R.id.pause:
		    	if (audioService != null) {
	            	Intent intent = new Intent(
                            audioService.getPauseAction(),
	            			null,
	            			this,
	            			audioService.getClass());
		    		startService(intent);
	 	        }
				break;
			case R.id.stop:
		    	if (audioService != null) {
	            	Intent intent = new Intent(
                            audioService.getStopAction(),
	            			null,
	            			this,
	            			audioService.getClass());
                	startService(intent);
	 	        }
				break;
			case R.id.prev:
				// While the service plays this list, previous and next are sent to it. Otherwise
				// only the local current index moves and the rows are redrawn, with no sound.
				if (isPlayingCurrentPlaylist()) {
	            	Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					// skip to previous track
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
		 		  		RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
	            	Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					// skip to next track
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
		 		  		RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle button toggles, so any mode other than SEQUENTIAL turns shuffle off.
				switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					break;
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					// repeat current track
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					// repeat entire playlist
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					// turn off repeat
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// showShareAction starts false, so the share item is removed unless the field is changed.
		if (showShareAction) {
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

		// The refresh item exists only for expandable lists. If an expansion began before the menu
		// was built, progressWhenReady starts its spinner now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// menu not created until after start is called
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(
			Menu menu) {
		// Checks the submenu items that match the current modes each time the menu opens.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu sm = shuffleModeMenu.getSubMenu();
			if (sm != null) {
				MenuItem shuffleModeItem;
				ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleModeItem = sm.findItem(R.id.shuffle_mode_off);
					break;
				default:
					shuffleModeItem = sm.findItem(R.id.shuffle_mode_on);
					break;
				}
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu sm = repeatModeMenu.getSubMenu();
			if (sm != null) {
				RepeatMode repeatMode = getRepeatMode();
				MenuItem repeatModeItem;
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatModeItem = sm.findItem(R.id.repeat_mode_all);
					break;
				case ONE_TRACK:
					repeatModeItem = sm.findItem(R.id.repeat_mode_single);
					break;
				default:
				case OFF:
					repeatModeItem = sm.findItem(R.id.repeat_mode_off);
					break;
				}
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    private void startRefreshAnimation() {
		// We have to wait for a menu item to load.
		if (refreshMenuItem != null) {			
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
    }

    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// The flag is cleared even without a menu item, so a deferred start does not fire
			// after stopping.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
    }

	@Override
    public void onPlaylistItemContextMenu(   
			ContextMenu menu, 
			int index) {
		// Each menu item's id is the row index and its group id selects the action, which
		// onContextItemSelected relies on.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// track info
			menu.add(6,
					index,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone option appears only on devices with telephony, matching the check in
		// setAsSound.
		if (showRingtoneOption &&
				hasTelephony()) {
			menu.add(1,
					index,
					0,
					R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2,
					index,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3,
					index,
					0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4,
					index,
					0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index, and -1 means the item did not come from this menu.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 6: // track info
				{
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							// Storing the item and showing dialog 3 starts the lookup in
							// onPrepareDialog(3).
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
				}
				break;
		case 1: // ringtone
			{
				if (showRingtoneOption) {
			    	// Writing system settings is checked first. Without it, the write-settings
			    	// screen comes first, and the storage-permission step follows from
			    	// onActivityResult.
			    	if (canWriteSettings()) {
					    requestStoragePermissionAndSet(1, itemIndex);			    	
			    	} else {
		        	    requestWriteSettingsPermission(1, itemIndex);			    	
			    	}
				}
			}
			break;
		case 2: // notification sound
			{
				if (showNotificationOption) {
			    	if (canWriteSettings()) {
					    requestStoragePermissionAndSet(2, itemIndex);			    	
			    	} else {
		        	    requestWriteSettingsPermission(2, itemIndex);			    	
			    	}
				}
			}
			break;
		case 3: // alarm sound
			{
				if (showAlarmOption) {
			    	if (canWriteSettings()) {
					    requestStoragePermissionAndSet(3, itemIndex);			    	
			    	} else {
		        	    requestWriteSettingsPermission(3, itemIndex);			    	
			    	}
				}
			}
			break;
		case 4: // share
			if (showShareOption) {
				String nowPlaying = null;
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						// The share text comes from buildNowPlayingText, and the app-name fallback
						// applies only when that text is empty.
						nowPlaying = buildNowPlayingText(selectedItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, 
								AppUtils.getAppName(this, appNameId));
						}
					    sendIntent = new Intent(Intent.ACTION_SEND);
					    sendIntent.setType("text/plain");
					    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case 11: { // download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own IdGenerator.next() request code. The
						// play intent carries the index, playlist id, manager prefix, title and a
						// load intent for the saved playlist, so the audio service can rebuild the
						// list after the download.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.ixlerel.dev9333.app1051329.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1607056163_94d47f7376_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1607056163_94d47f7376_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1607056163_94d47f7376_playlist.json");
						playIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Through the bound cache service the download starts directly.
							// Otherwise a DOWNLOAD intent carries the URI and the autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// A plain download uses the bound cache service when present, or a DOWNLOAD intent with
		// autoplay off.
		case 12: { // download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.ixlerel.dev9333.app1051329.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.startDownload(selectedItem.uri);
						}
					}
				}
			}
			break;
		case 13: // cancel download
			// Cancelling needs the bound cache service. Without it nothing is sent.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemIndex);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15: // play
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: { // pause
				// Pause and stop act only when the service plays this list and the row is its
				// current track, and they also clear retry and auto-play first.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex)) {
						audioService.retryCount = 0;
    					audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case 17: { // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case 18: { // reset track
				if (audioService != null && playlist != null) {
					boolean doToggle = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex);
					boolean found = false;
					// On the current track this seeks to 0 as well as zeroing the cached size.
					// Other rows need the cache service, and the rows redraw only if something
					// changed.
					if (doToggle) {
    					// playing this one
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(
									playlist.getUri(itemIndex), 0);
						}
						found = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(
									playlist.getUri(itemIndex), 0);
							found = true;
						}
					}
					if (found) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		case 19: { // delete from cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						// Deleting uses the bound cache service when present, or a DELETE intent
						// with the URI.
						if (audioCacheService == null) {
							// start service with intent extras to delete media files associated with this uri
							Intent intent = new Intent("com.ixlerel.dev9333.app1051329.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev9333.app1051329.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(selectedItem.uri);
						}
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

    private boolean canWriteSettings() {
        // Below API 23 the system offers no write-settings check, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return true;
    	}
    }

    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone-capable device. PHONE_TYPE_NONE marks a
		// device without telephony.
		if (tm == null) {
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(
	    		Environment.getExternalStorageState());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], 
			int[] grantResults) {
		// Request codes 1, 2 and 3 set a ringtone, notification or alarm for pendingItemPosition
		// when the grant succeeds. A denial or an empty result sets nothing.
		switch (requestCode) {
		// Codes 1 to 3 are the menu group ids passed as request codes, and pendingItemPosition
		// holds the playlist index.
		case 1:
		    if (grantResults.length > 0 &&
		        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted
		    	setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
		    }
			break;
		case 2:
		    if (grantResults.length > 0 &&
		        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted
		    	setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
		    }
			break;
		case 3:
		    if (grantResults.length > 0 &&
		        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        // permission was granted
		    	setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
		    }
			break;
	    default:
	    	super.onRequestPermissionsResult(requestCode,
	    			permissions,
	    			grantResults);
	        break;
		}
		// set pending state back to normal
		pendingPermissionRequest = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Get name of specified system sound type as defined in RingtoneManager.
	 * @param soundType Type of sound to set.
	 * @return Name of sound type, as formatted in app.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		// Maps the three RingtoneManager types to display names for the messages, and any other
		// value throws IllegalArgumentException.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(nameId);
	}

	private void showTrackInfo(AudioItem item, DownloadResult result) {
		// The task is forgotten first so that onDestroy and onSaveInstanceState no longer treat
		// the lookup as running.
		clearTrackInfoTask();
		Handler h = mainHandler;
		if (h != null) {
    		final AudioItem finalItem = item;
    		final DownloadResult finalResult = result;
			// The work is posted to the main-thread handler because the dialog calls must run
			// there, and the caller may be on another thread.
			h.post(new Runnable() {
				@Override
				public void run() {
	    			// build strings to display
	    			removeDialog(3);
	    			String newline = System.getProperty("line.separator");
	    			// Only a result other than the DownloadResult.empty() object fills the stream
	    			// section. A song title adds two line breaks, so "Radio" and "Tune" give
	    			// "Radio", a blank line, then "Tune".
	    			if (finalResult != null &&
	    					finalResult != DownloadResult.empty()) {
	    				if (finalResult.getSongTitle().length() > 0) {
	    					trackInfoTitle = finalItem.title + newline + newline + finalResult.getSongTitle();
	    				} else {
	    					trackInfoTitle = finalItem.title;
	    				}
	    				// Status 0 shows the offline text and any other status the online text,
	    				// followed by listeners, peak, max and bitrate on separate lines.
	    				String status = getString(finalResult.status == 0 ?
	    								R.string.metadata_status_offline :
	    								R.string.metadata_status_online);
	    				String listeners = getString(R.string.metadata_current_listeners,
	    						finalResult.currentListeners,
	    						finalResult.uniqueListeners);
	    				String peak = getString(R.string.metadata_peak_listeners,
	    						finalResult.peakListeners);
	    				String max = getString(R.string.metadata_max_listeners,
	    						finalResult.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								finalResult.bitrate);
						trackInfoShoutcast = status + newline +
							listeners + newline +
							peak + newline +
							max + newline +
							bitrate;
	    			} else {
						trackInfoTitle = finalItem.title;
						trackInfoShoutcast = "";
	    			}
					// Artist, album and year are cleared on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					resetTrackInfoScroll();
					showingTrackInfo = true;
					// removeDialog(2) drops the cached dialog so showDialog(2) inflates a new
					// view, and onPrepareDialog then fills it.
					prepareTrackInfoDialog();
					showDialog(2);
					isNewHtml(finalItem.uri);
				}
			});
		}
	}

	/** Forgets the track-info lookup that has ended, so it is neither cancelled nor saved. */
	private void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** The track-info dialog opens at its top. */
	private void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Drops the track-info dialog of an earlier track, so showDialog(2) builds it afresh. */
	private void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/** Shows a live stream's status for the item: called by the StreamStatusListener. */
	static void showTrackInfo(Audioplayer_1607056163_94d47f7376 player, AudioItem item, DownloadResult result) {
		player.showTrackInfo(item, result);
	}

	/** The track-info callbacks (TrackTagsListener, PlaylistInfoFallback) end the lookup, reset the scroll and drop the old dialog. */
	static void clearTrackInfo(Audioplayer_1607056163_94d47f7376 player) {
		player.clearTrackInfoTask();
	}

	/**
	 * Only resets the stored scroll offset.
	 */
	static void refreshTrackViews(Audioplayer_1607056163_94d47f7376 player) {
		player.resetTrackInfoScroll();
	}

	/**
	 * Drops the cached info dialog so the next showDialog(2) builds it again.
	 */
	static void prepareTrackDialog(Audioplayer_1607056163_94d47f7376 player) {
		player.prepareTrackInfoDialog();
	}
	
	private boolean isNewHtml(String html) {
		// A null URI counts as not new. A non-null one is new unless it equals lastBadHtml.
		if (html != null &&
			!html.equals(lastBadHtml)) {
			return true;
		}
		// don't report HTML that was previously marked as bad
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv = null;
    	switch (id) {
    	case 2:
    		View trackInfoView = this.trackInfoView;
    		// Section 2 fills only when the dialog is meant to show and its view exists. Each
    		// section's heading, divider and text appear only for non-empty text, and an empty
    		// title shows the no-title message.
    		if (showingTrackInfo &&
				trackInfoView != null) {
    			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (tv != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					tv.setText(trackInfoTitle);
    				} else {
    					tv.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (tv != null) {
        				tv.setText(trackInfoArtist);
        				tv.setVisibility(View.VISIBLE);
        			}
    			} else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
        			}
        			if (tv != null) {
        				tv.setVisibility(View.GONE);
        			}
    			}
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (albumHeading != null) {
    	    			albumHeading.setVisibility(View.VISIBLE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.VISIBLE);
        			}
        			if (tv != null) {
            			tv.setText(trackInfoAlbum);
            			tv.setVisibility(View.VISIBLE);
        			}
    			} else {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.GONE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.GONE);
        			}
        			if (tv != null) {
            			tv.setVisibility(View.GONE);
        			}
    			}
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.VISIBLE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.VISIBLE);
        			}
        			if (tv != null) {
            			tv.setText(trackInfoYear);
            			tv.setVisibility(View.VISIBLE);
        			}
    			} else {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.GONE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.GONE);
        			}
        			if (tv != null) {
            			tv.setVisibility(View.GONE);
        			}
    			}
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.VISIBLE);
        			}
        			if (tv != null) {
        				tv.setText(trackInfoShoutcast);
        				tv.setVisibility(View.VISIBLE);
        			}
    			} else {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.GONE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.GONE);
        			}
        			if (tv != null) {
        				tv.setVisibility(View.GONE);
        			}
    			}
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
    			// The scroll restore below runs only when the description is shown. An empty
    			// description, or a missing description view, ends the case first.
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
        			if (tv != null) {
            			tv.setText(trackInfoDescription);
            			tv.setVisibility(View.VISIBLE);
        			} else {
        				break;
        			}
    			} else {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.GONE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.GONE);
        			}
        			if (tv != null) {
            			tv.setVisibility(View.GONE);
        			}
        			break;
    			}
    			final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    			if (sv != null) {
    				// The scroll is restored in a posted runnable, after layout, when the content
    				// height is known.
    				sv.post(new Runnable() {
    					@Override
    					public void run() {
    						// restore saved scroll position
    						sv.scrollTo(0, trackInfoScrollY);
						}
    				});
    			}
    		}
    		break;
		case 3:
    		if (pendingTrackInfoItem != null) {
    			final AudioItem finalItem = pendingTrackInfoItem;
        		// A live stream fetches status through Downloader unless its URI matches
        		// lastBadHtml, in which case an empty result is shown at once.
        		if (finalItem.type.isLiveStream()) {
        			// get updated stream stats
        			if (isNewHtml(finalItem.uri)) {
        				pendingTrackInfoItem = finalItem;
        				Downloader streamTask = new Downloader(new Audioplayer_1607056163_94d47f7376_StreamStatusListener(this, finalItem));
        				trackInfoTask = streamTask;
        				streamTask.execute(new String[]{finalItem.uri});
            		} else {
        				showTrackInfo(finalItem, DownloadResult.empty());
        			}
        		} else {
        			// get track details asynchronously
        			pendingTrackInfoItem = finalItem;
        			TrackInfoListener listener = new Audioplayer_1607056163_94d47f7376_TrackTagsListener(this, finalItem);
					// A bundled asset is opened from the assets, with the playlist folder as a
					// prefix. For example, folder "music" and "a.mp3" give "music/a.mp3".
					if (finalItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String assetPath = finalItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// playlist fallback listener is posted, so a dialog still appears.
							e.printStackTrace();
							// asset not found
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audioplayer_1607056163_94d47f7376_PlaylistInfoFallback(this, finalItem));
							}
						}
					} else {
						// Other tracks are read from their URI by a UrlTask that reports to the
						// same tags listener.
						UrlTask task = new UrlTask(listener);
						trackInfoTask = task; 
						task.execute(new String[]{finalItem.uri});
					}
        		}
        	} else {
        		// Without a pending item the failure handler is posted.
        		if (mainHandler != null) {
        			mainHandler.post(new Audioplayer_1607056163_94d47f7376_TrackInfoFailure(this));
        		}
        	}
			break;
    	}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads reload on restart only for expandable lists.
		if (listExpandable) {
			AdManager.reloadAds();
		}
	}

	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
    }
	
	@Override
	public void onDestroy() {
		// The running lookup is cancelled and the service reference dropped, so late callbacks
		// find nothing to update.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/** 
	 * Handle execution of selected menu items.
	 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
		// This action always shows the no-current-track toast.
		case R.id.goto_current_track: {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
			}
			break;
		case R.id.refresh: {
				// start progress animation
				saveScrollPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
        	break;
		// The shuffle items leave handled false, so they also reach the superclass handler.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.share: {
        		String shareText = "";
        		AudioService service = audioService;
        		// The share text prefers the service's now-playing text, adding the web link when
        		// the track has one. Without a track it describes the playlist's current row, and
        		// the app-name text is the last fallback.
        		if (service != null && service.hasTrack()) {
	        		String itemName = service.getNowPlayingText();
	    			if (itemName != null &&
	    					itemName.length() > 0 &&
	    					!itemName.equals(getString(R.string.no_track))) {
	    				shareText = getString(R.string.listening_to, itemName);
	    			}
	        		AudioItem currentItem = service.getCurrentItem();
	        		if (currentItem != null) {
	        			if (currentItem.hasWebLink()) {
	        				if (shareText.length() > 0) {
	        					shareText += " ";
	        				}
	        				shareText = shareText + currentItem.uri;
	        			}
	        		}
        		} else {
	        		Playlist playlist = this.playlist;
	        		if (playlist != null) {
	        			if (playlist.getCurrentIndex() != -1) {
			        		AudioItem selectedItem = playlist.getCurrentItem();
			        		shareText = buildNowPlayingText(selectedItem);
	        			}
	        		}
	        	}
        		// When nothing else applies, the text names the app using appNameId.
        		if (shareText.length() == 0) {
        			shareText = getString(R.string.listening_to, AppUtils.getAppName(
        					this, appNameId));
        		}
		        Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		        startActivity(sendIntent);
				handled = true;
			}
			break;
		case R.id.stop:
	    	// Stop sends the stop action when bound and reports the item as handled either way.
	    	if (audioService != null) {
            	Intent intent = new Intent(
                        audioService.getStopAction(),
            			null,
            			this,
            			audioService.getClass());
            	startService(intent);
	        }
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the showing one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopTimeBlink() {
		// stop blinking and restore current time display
		if (blinkTimer != null &&
			time_current != null) {
			blinkTimer.stop();
			time_current.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
		// -1 means no swatch. The background is left alone, but colors are still applied from
		// textColor, where -1 selects the theme default.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			// The music_controls id is cast to LinearLayout, so the inflated controls root must be
			// a LinearLayout.
			LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbar != null) {
				toolbar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
}
