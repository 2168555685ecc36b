/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download and play state. The playlist is built
 * from resource arrays, or, when it is expandable, loaded or expanded by
 * Audio358385_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Player events come back the same way through AudioServiceReceiver,
 * which updates the seek bar, time labels, title text and play/pause buttons. Shuffle and repeat
 * modes are stored in a shared preferences file and pushed into both the screen's playlist and the
 * service's playlist. Context menu actions open a track info dialog fed by background metadata
 * tasks, share or download tracks, or set a track as a system sound after write-settings and
 * storage permission steps. Service bindings and broadcast receivers are set up in onStart and
 * released in onStop, so both live only while the screen is visible.
 */
package com.mivorio.dev601399.app628826;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Screen controller that is also the click, row-click and row context-menu listener handed to
 * AudioListAdapter in updatePlaylistView.
 */
public class Audio358385 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist shown by the list; replaced when the playlist manager reports a loaded or expanded
	 * list, and swapped for the service's own instance when the service already holds the same
	 * playlist.
	 */
	private Playlist playlist;
	/**
	 * When set, track 0 is started once both the playlist and the service are ready; onCreate
	 * starts it false and both autoplay paths clear it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of stacking separate toasts.
	 */
	private Toast toast = null;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Background pass that reconciles cache entries with files and player state; started when the
	 * cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the track arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager instead of built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	
	private int toolbarColor;
	
	/**
	 * Default tint until applyThemeColors replaces it with a color derived from the toolbar theme
	 * or the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;

	/**
	 * Set by playerConnection on connect; with serviceBinding it stops onStart and playTrack from
	 * binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bind call until onStop unbinds; prevents a second bind while the first
	 * connection is still pending.
	 */
	private boolean serviceBinding = false;
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	/**
	 * These flags gate which context menu entries are offered and whether their actions run; only
	 * sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Created while the activity is constructed, so its posts run on that thread's looper; used to
	 * defer dialog and track-info work.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Track info dialog state; all of it is written to the saved bundle so the dialog can be
	 * rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Task currently fetching metadata for trackInfoItem; cancelled when the progress dialog is
	 * cancelled or the screen is destroyed.
	 */
	MetadataLoadTask infoTask;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it with the app accent color.
	 */
	int themeColor = -1;

	/**
	 * URL compared by isNotLastBadHtml; when a live stream's URL matches it, the metadata fetch is
	 * skipped and the info is shown directly; volatile makes a write on another thread visible
	 * here.
	 */
	volatile String lastBadHtml;
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; cleared after
	 * the first autoplay attempt.
	 */
	private int autoPlayTrack = -1;
	private CacheController pendingPlayback;
	
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this,"material");
	}
	
	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override protected String getActivityTitleForAnalytics(
	)
	{
		return getString(R.string.Audio358385_activity_title);
	}
	
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Request code 50 is the system write-settings screen opened from
	 * requestWriteSettingsPermission; on return the pending ringtone request continues to the
	 * storage permission step only if writing is now allowed, otherwise the pending request is
	 * dropped.
	 */
	@Override protected void onActivityResult(
		final int requestCode,
		final int resultCode,
		Intent data
	)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
					{
						requestStoragePermission(pendingPermissionCode, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
				}

				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio358385_activity_title);
		// The music controls are inflated from a stub; NO_ID lets the inflated root keep the id
		// from its own layout rather than receiving one from the stub.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only if not yet cached, and every lookup is null-checked so a
		// layout without a control still works.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when only the adapter contents
		// change.
		this.recyclerView.setHasFixedSize(true);		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
		{
			themeColor = AppInfo.getAccentColor(this);
		}
		
		boolean needPlaylist = false;
		
		// needPlaylist becomes true when the info dialog was open or a metadata fetch was running,
		// so the playlist must be available again right away.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needPlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needPlaylist |= trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Refresh spinner and refresh-item state are restored so a pending expansion still
			// shows progress after rotation.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent autoplayIntent = getIntent();
		
		if (autoplayIntent != null)
		{
			// -1 means no autoplay request; the value is used later by updatePlaylistView or by
			// the service connection, whichever can play it first.
			autoPlayTrack = autoplayIntent.getIntExtra("AutoPlayTrack", -1);
			autoplayIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is idle, this screen decides how to obtain the playlist; when it is
		// busy, only the flags are set and the pending broadcast will deliver the result.
		if (!Audio358385_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio358385_track_types, R.array.Audio358385_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is passed instead when the
				// restored dialog state needs the playlist.
				loadPlaylist(!showingTrackInfo && !needPlaylist ? 86400000 : 0);
			}
			else
			{		
				// Non-expandable playlists are built synchronously from the four track arrays,
				// with the stored shuffle and repeat modes and the class name as the playlist id.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio358385/playlist_628826_601399_358385";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
					this,
					R.array.Audio358385_track_files,
					R.array.Audio358385_track_titles,
					R.array.Audio358385_track_descriptions,
					R.array.Audio358385_track_types);
				resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();

				updatePlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio358385_track_types, R.array.Audio358385_track_files);
				
				// Only a fresh start recomputes expandability here; after recreation the saved
				// value is kept.
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio358385_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to derive the accent from the toolbar theme, since no toolbar
		// swatch is known yet.
		applyThemeColors(-1);
	}
	
	/**
	 * Builds the options menu: share is shown as an action when enabled, and the refresh item
	 * exists only when needRefreshAction is set; a spinner requested earlier is started now that
	 * the item exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			// refreshItem is remembered so start and stop of the refresh spinner can swap its
			// action view later.
			this.refreshItem = menu.findItem(R.id.refresh);
			
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Repeat items need a playlist and otherwise fall through to the base class; shuffle items
	 * apply the mode and still pass the item to the base class because handled is set false.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		boolean handled = true;
		
		switch (itemId)
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			
			case R.id.refresh:
			{
				// The list scroll position is saved before the manager replaces the playlist.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			case R.id.share:
			{
				// Share text comes from the service when it has an active track, else from the
				// playlist's current item, else names the app; for example title "Song" with a
				// shareable item gives the listening_to text for "Song" followed by a space and
				// the track URL.
				String nowPlaying = "";
				
				if (audioService != null && audioService.hasActiveTrack())
				{
					final String trackTitle = audioService.getNowPlayingText();
					
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
								getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					
					final AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						
						nowPlaying += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(currentItem);
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			}
			
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is requested through a service intent with the service's own stop
					// action rather than a direct call.
					final Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				break;
			}
			
			default:
			{
				handled = false;
				break;
			}
		}
		
		// Unhandled items return whatever the base class returns.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleItem != null)
		{
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			
			if (shuffleMenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem sub = shuffleMenu.findItem((shuffleMode ==
								Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
								
				if (sub != null)
				{
					sub.setChecked(true);
				}
			}
		}
		
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null)
		{
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			
			if (repeatMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId;
				
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatItemId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS:
					{
						repeatItemId = R.id.repeat_mode_all;
						break;
					}
					
					default:
					{
						repeatItemId = R.id.repeat_mode_off;
						break;
					}
				}
				
				final MenuItem subItem = repeatMenu.findItem(repeatItemId);
				
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Dialog 2 shows collected track info and dialog 3 is the progress shown while metadata is
	 * fetched; other ids go to the base class.
	 */
	@Override protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// track info
			case 2:
			{
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both dismissing paths clear showingTrackInfo so the dialog is not
						// reopened after a later recreation.
						@Override public void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			
			// getting track info
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog, so the next showDialog(3) builds a new one and runs onPrepareDialog
					// again.
					@Override public void onCancel(final DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							
							removeDialog(3);
						}
					}
				});
				
				dialog = progressDialog;
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * Runs every time a managed dialog is shown: dialog 2 is filled from the trackInfo fields, and
	 * dialog 3 starts a metadata fetch for trackInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					
					if (title != null)
					{
						// An empty or null title shows the track_has_no_title text instead.
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					// Artist, album, year, listener statistics and description each show their
					// heading, divider line and text only when the value is non-empty; otherwise
					// all three are hidden.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}
					
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}
					
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if (shoutcast != null)
						{
							shoutcast.setVisibility(View.GONE);
						}
					}
					
					final View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);

					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// Scrolling is posted because the new text is not yet laid out;
								// the saved offset, zero for newly fetched info, is applied after
								// layout.
								scrollView.post(new Runnable() {
										@Override public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
				}
				
				break;
			}
			
			case 3:
			{
				final AudioItem item = trackInfoItem;
				
				if (item != null)
				{
					// Live streams use MetadataFetchTask on the URL, unless that URL equals
					// lastBadHtml, in which case the info is shown without a fetch.
					if (item.source.isLiveStream())
					{
						if (isNotLastBadHtml(item.url))
						{
							trackInfoItem = item;
							final Audio358385_TrackInfoResultListener listener = new Audio358385_TrackInfoResultListener(this, item);
							
							infoTask = new MetadataFetchTask(listener);
							((MetadataFetchTask) infoTask).execute(item.url);
						}
						else
						{
							handler.post(new Audio358385_ShowTrackInfoRunnable(this, item));
						}
					}
					else
					{
						trackInfoItem = item;
						final Audio358385_TrackInfoCallback listener = new Audio358385_TrackInfoCallback(this, item);
						
						// Assets are opened relative to the playlist folder, or the default asset
						// folder without a playlist; for example folder "audio" and url "a.mp3"
						// open "audio/a.mp3", while an empty folder leaves the url unchanged.
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							infoTask = assetTask;
							
							try
							{
								String assetPath = item.url;
								final String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
								
								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}

								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								assetTask.execute(fd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								
								if (handler != null)
								{
									handler.post(new Audio358385_TrackInfoErrorRunnable(this));
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(item.url);
						}
					}
				}
				else
				{
					// With no item to fetch, removal is posted so it runs after showDialog has
					// finished preparing the dialog.
					if (handler != null)
					{
						handler.post(new Runnable() {
							@Override public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Saves the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Routes transport and mode buttons: play hands the screen's playlist to the service and
	 * starts the current index, or 0 with no playlist; prev and next go to the service only when
	 * it holds this playlist, otherwise they just move the local selection.
	 */
	@Override public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		final int id = v.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
				
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				final Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				final Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
								  
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
								  
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override public void onItemClick(final int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share) and the item id carries the row position, which onContextItemSelected uses to find
	 * the track.
	 */
	@Override public void onCreateItemContextMenu(
		final ContextMenu menu,
		final int position
	)
	{
		final Playlist modifiable = playlist;
		
		if (modifiable == null)
		{
			return;
		}
		
		if (!modifiable.isValidIndex(position))
		{
			return;
		}
		
		final AudioItem track = modifiable.getItem(position);
		
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
	
		// Ringtone is offered only when the flag is set and the device reports a phone type.
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationSoundAllowed)
		{
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmSoundAllowed)
		{
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed)
		{
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the playlist
	 * index; item id -1 is never a track row and goes straight to the base class.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		final int groupId = item.getGroupId();
		
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				final AudioItem track = playlist.getItem(itemId);
				
				if (track != null)
				{
					track.source.isLiveStream();
					trackInfoItem = track;
					// showDialog(3) triggers onPrepareDialog, which starts the metadata fetch for
					// trackInfoItem.
					showDialog(3);
				}
			}
			
			return true;
		}
		
		switch (groupId)
		{
			case 1:
			{
				if (ringtoneAllowed)
				{
					// Setting a system sound needs write-settings first; if it is already allowed
					// the flow goes straight to the storage permission, otherwise the
					// write-settings prompt runs and resumes in onActivityResult.
					if (canWriteSettings())
					{
						requestStoragePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				
				return true;
			}
			
			case 2:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				
				return true;
			}
			
			case 3:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				
				return true;
			}
			
			case 4:
			{
				if (shareAllowed)
				{
					Intent shareIntent = null;
					
					if (playlist != null)
					{
						final AudioItem track = playlist.getItem(itemId);
						
						if (track != null)
						{
							// A track's share text is its listening_to text, falling back to the
							// app name when that text is empty.
							final String nowPlaying = getNowPlayingText(track);
							final String text = nowPlaying.length() == 0 ?
								getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				
				return true;
			}
			
			// download, then play
			case 11:
			{
				// Download then play: builds a play intent for the service carrying the track
				// index, playlist id, manager prefix and title, plus a pending load of the
				// playlist file, and hands the pending play to the cache service to fire when the
				// download finishes.
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					
					if (track != null && track.isDownloadable() && !track.source.isLiveStream())
					{
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = track.title;
						final Intent playIntent = new Intent("com.mivorio.dev601399.app628826.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						
						playIntent.putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_MANAGER_PREFIX",
							Audio358385_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev601399.app628826.extra.TITLE", title);
						}
						
						final Intent loadIntent = Audio358385_PlaylistManager.createLoadIntent(this,
								"Audio358385_playlist.json");
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// Intents that differ only in extras count as equal to PendingIntent, so a
						// shared code with flags 0 would hand back an earlier intent carrying the
						// old track index.
						playIntent.putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						// FLAG_IMMUTABLE keeps the receiver from changing the extras packed into
						// this pending intent.
						final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						
						if (pendingPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// When the cache service is bound the download is requested directly;
						// otherwise a DOWNLOAD intent starts the service with the same autoplay
						// data.
						if (audioCacheService != null)
						{
							audioCacheService.download(track.url, false, true, pendingPlay);
						}
						else
						{
							final Intent downloadIntent = new Intent("com.mivorio.dev601399.app628826.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", track.url);
							downloadIntent.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				
				return true;
			}
			
			// download only
			case 12:
			{
				// Download only, with autoplay off; live streams and non-downloadable tracks are
				// skipped.
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					
					if (track != null && track.isDownloadable() && !track.source.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(track.url);
							return true;
						}
						
						final Intent downloadIntent = new Intent("com.mivorio.dev601399.app628826.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", track.url);
						downloadIntent.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				
				return true;
			}
			
			// cancel download
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					
					if (track != null)
					{
						audioCacheService.cancelDownload(track.url);
					}
				}
				
				return true;
			}
			
			case 14:
			case 15:
			{
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			
			// pause
			case 16:
			{
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				return true;
			}
			
			// stop
			case 17:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				return true;
			}
			
			// restart from the beginning
			case 18:
			{
				// Restart: the current track seeks to 0 and its stored progress is reset; any
				// other track only has its stored progress reset, which needs the cache service;
				// the list is redrawn only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						}
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						changed = true;
					}
					
					if (changed)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				return true;
			}
			
			// delete
			case 19:
			{
				// Delete goes to the bound cache service, or to a DELETE intent that starts it.
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(itemId);
					
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(track.url);
							return true;
						}
						
						final Intent deleteIntent = new Intent("com.mivorio.dev601399.app628826.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", track.url);
						startService(deleteIntent);
					}
				}
				
				return true;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist; the age limit is passed through
	 * unchanged, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent loadIntent = new Intent("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.action.LOAD",
				null, this, Audio358385_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358385_playlist.json");
		loadIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Starts a full expansion: a playlist with this screen's path, modes and id is registered with
	 * the manager, which receives the resource ids of the four track arrays and saves the result
	 * to the JSON file; the spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio358385_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio358385/playlist_628826_601399_358385";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio358385_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio358385_track_files);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio358385_track_titles);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio358385_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio358385_track_types);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358385_playlist.json");
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, restores the saved
	 * scroll row, and then tries any pending autoplay.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			final AudioListAdapter adapter = new AudioListAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio358385);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			// "listIndex" is written by savePlaybackState; the default 0 scrolls to the top.
			final int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		
		boolean samePlaylist;
		
		if (playlist == null || audioService == null)
		{
			return;
		}

		// Autoplay starts only when the service is stopped, or paused on a different playlist, so
		// a paused session of this same playlist is not restarted; autoPlayTrack is consumed even
		// when nothing was played.
		if (autoPlayTrack >= 0)
		{
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			{
				playTrack(autoPlayTrack);
			}
			
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}
		
		autoPlayPending = false;
	}
	
	/**
	 * Shared preferences file for shuffle and repeat modes, separate from the per-activity
	 * preferences that store the scroll row and player state.
	 */
	private SharedPreferences getAudioActivityPreferences()
	{
		return this.getSharedPreferences("com.mivorio.dev601399.app628826.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored name defaults to SEQUENTIAL when the key is absent; the playlist, service and
	 * SEQUENTIAL fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		final SharedPreferences prefs = getAudioActivityPreferences();
		Playlist.ShuffleMode mode = null;
		
		if (prefs != null)
		{
			final String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
			{
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same scheme as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		final SharedPreferences prefs = getAudioActivityPreferences();
		Playlist.RepeatMode mode = null;

		if (prefs != null)
		{
			final String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			else if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			else
			{
				return Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * statusText is also written to the saved bundle so the title text survives recreation; the
	 * view lookup is cached until onStop or playTrack clears it.
	 */
	private void setTrackTitle(final String trackTitle)
	{
		statusText = trackTitle;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
	 * last recorded status: EXPANDED expands again, SAVED loads with the one-day limit, and other
	 * statuses do nothing.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio358385_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000);
			}
		}
	}
	
	@Override protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Keys written here must match the ones read in onCreate; the info dialog's scroll offset is
	 * read only while the dialog is showing.
	 */
	@Override public void onSaveInstanceState(final Bundle saveState)
	{
		super.onSaveInstanceState(saveState);
		
		if (trackInfoItem != null)
		{
			saveState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			final View view = trackInfoView.findViewById(R.id.scrollview);
			
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		
		saveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}
	
	@Override protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override protected void onUserLeaveHint()
	{
		
	}
	
	/**
	 * The playlist is registered with the manager through setCurrentPlaylist before the SAVE
	 * intent is started.
	 */
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.action.SAVE",
				null, this, Audio358385_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358385_playlist.json");

		Audio358385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index; commit writes synchronously before onPause returns.
	 */
	private void savePlaybackState()
	{
		final LinearLayoutManager layout = layoutManager;
		
		if (layout != null)
		{
			int index = layout.findFirstCompletelyVisibleItemPosition();
			
			if (index == -1)
			{
				index = 0;
			}
			
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Binds the player and cache services once per start and registers the three local receivers;
	 * updatePlayerUi runs before the service connects, so the seek bar starts disabled and is
	 * refreshed again on connect.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			final Intent intent = new Intent("com.mivorio.dev601399.app628826.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			// LocalBroadcastManager only delivers broadcasts sent inside this app process.
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev601399.app628826.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev601399.app628826.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			final IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updatePlayerUi();
	}
	
	/**
	 * On connect, the screen and service playlists are reconciled: an empty service gets this
	 * playlist, a matching service playlist replaces the screen's own so both share one instance,
	 * and a different non-empty one is left untouched.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName className,
				final IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			
			// A service already paused makes the time label start blinking right away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					
					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A requested track plays now if updatePlaylistView could not play it earlier
				// because the service was not yet bound.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override public void onServiceDisconnected(final ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * sync pass, unbinds both services and unregisters receivers, so no callbacks reach the screen
	 * while it is stopped.
	 */
	@Override protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio358385_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still pending is undone too; serviceBinding is reset with the unbind, so the next
		// onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are cleared so they are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// A paused player's blink starts again when the service connects on the next start.
		blinkTimer.stop();
	}
	
	/**
	 * A primaryColor of -1 leaves the toolbar color and control background unchanged; the text
	 * color is always applied to the controls.
	 */
	@Override protected void onToolbarSwatchReady(
		final int primaryColor,
		final int textColor
	)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			final LinearLayout mediaLayout = (LinearLayout) findViewById(R.id.music_controls);
			
			if (mediaLayout != null)
			{
				mediaLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	/**
	 * A running metadata task is cancelled so it does not report to a destroyed screen.
	 */
	@Override protected void onDestroy()
	{
 		if (infoTask != null)
 		{
 			infoTask.cancel(true);
 			infoTask = null;
 		}
 		
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Background pass over the playlist that makes each cache entry's downloaded flag and state
	 * agree with the files on disk, the network policy and the service's current playback; it
	 * returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{	
		Audio358385 activity;
		
		@Override protected void onCancelled()
		{
		}
		
		@Override protected final Object doInBackground(final Object[] args)
		{
			boolean changed = false;
			
			final Playlist p = activity.playlist;
			
			if (p != null && activity.audioCacheService != null)
			{
				// Both policy values are read once, so the whole pass uses the same decision.
				final boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of the service's item.
					final AudioItem servicePlayingItem = samePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							final String url = item.url;
							final boolean isServicePlayingItem = item.isSameTrack(servicePlayingItem);
							
							if (activity.audioCacheService.hasItem(url))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								
								// For example, a downloaded entry with caching disallowed loses
								// its downloaded flag and the list is marked changed.
								if (cacheItem.downloaded)
								{
									// A downloaded flag is kept only when cacheAllowed is set and the
									// file still exists on disk. In every other case it is
									// cleared.
									if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.uri)))
									{
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheAllowed && activity.isCachedFilePresent(cacheItem.uri))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState state = cacheItem.state;

								// Queued entries are downloaded now when downloading is allowed,
								// but never for live streams or non-downloadable items.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
										!item.source.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !isServicePlayingItem)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused; in any
							// other state the entry is left as it is.
							if (samePlaylist && isServicePlayingItem)
							{
								CacheItem.CacheState state;
								
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								
								activity.audioCacheService.setStatus(url, state);
								changed = true;
							}
						}
					}
				}
				else
				{
					final int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = activity.playlist.getItem(i);
						
						if (item != null)
						{
							final String url = item.url;
							
							if (activity.audioCacheService.hasItem(url))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								
								if (cacheItem.downloaded)
								{
									if (cacheAllowed && activity.isCachedFilePresent(cacheItem.uri))
									{
										continue;
									}
									
									activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									if (cacheAllowed && activity.isCachedFilePresent(cacheItem.uri))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		/**
		 * The list is redrawn only if the pass changed something and was not cancelled.
		 */
		@Override protected final void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean) result;
			
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Resolves the cache entry's path through the cache service and checks the file exists; null
	 * or empty paths and an unbound service count as absent.
	 */
	private boolean isCachedFilePresent(final String filePath)
	{
		return audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(audioCacheService.getFilePath(filePath)).exists();
	}
	
	/**
	 * The shared cache file is made active before this screen's own cache file is merged into it,
	 * so the sync pass started afterwards sees the merged entries.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			final String cacheFilename = "audio_cache.dat";
			audioCacheService.setActiveFile(cacheFilename);
			audioCacheService.mergeCache("Audio358385_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio358385.this;
			cacheSyncTask.execute();
		}
		
		@Override public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			pendingPlayback = null;
		}
	};
	
	private boolean cacheBound;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context,
				final Intent intent)
		{
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds this screen's playlist, so events
	 * for other playlists do not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context,
				final Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistPlaying())
			{
				return;
			}
			
			if ("com.mivorio.dev601399.app628826.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra(
						"com.mivorio.dev601399.app628826.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
				// The state extra is parsed by name into AudioService.PlaybackState.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state)
				{
					// Preparing shows the new title, shows pause, stops the blink and resets the
					// position display to 0:00.
					case Preparing:
					{
						AudioService service = audioService;
						
						if (service != null)
						{
							setTrackTitle(service.getNowPlayingText());
						}
						
						updatePlayPauseVisibility(true);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;
					}
					
					// updatePlayerUi reloads duration and position and schedules progressUpdater
					// while the service is playing.
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseVisibility(true);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					}
					
					case Paused:
					{
						updatePlayPauseVisibility(false);
						
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						
						break;
					}
					
					// Stopped resets the seek bar and time label and clears the title unless it
					// already shows the no_track text.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (statusText != null && !statusText.equals(
									getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
					}
				}
				
				// Every state change redraws the list so row states follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev601399.app628826.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra(
								"com.mivorio.dev601399.app628826.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev601399.app628826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev601399.app628826.extra.NOW_PLAYING_TEXT");
				
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
						 audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						 statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev601399.app628826.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev601399.app628826.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context,
				final Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev601399.app628826.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results and installs a loaded or expanded playlist on this
	 * screen and, where it applies, in the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context,
				final Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when a bound service has no playlist
				// or holds the same playlist as the old one; false when no service is bound.
				boolean changePlaylist = audioService != null;
				
				if (audioService != null && audioService.getPlaylist() != null)
				{
					changePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
				}
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist saved = Audio358385_PlaylistManager.getCurrentPlaylist();
				
				if (saved != null)
				{
					// The manager's playlist is taken over, but shuffle and repeat modes come from
					// preferences, not from the file.
					playlist = saved;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylist(playlist);
					
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved right away.
					savePlaylist();
					
					if (changePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlayerUi();
					
					if (audioService != null && isPlaylistPlaying())
					{
						final AudioService.PlaybackState state = audioService.getPlaybackState();
						
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is built again by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean changePlaylist = audioService != null;
				
				if (audioService != null && audioService.getPlaylist() != null)
				{
					changePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
				}
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist saved = Audio358385_PlaylistManager.getCurrentPlaylist();
				
				if (saved != null)
				{
					playlist = saved;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylist(playlist);
					
					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// The expanded list is not saved here because expandPlaylist already asked the
					// manager to save after expanding.
					if (changePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					// Only expanding errors stop the spinner; load and save errors change nothing
					// on screen.
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}
	
	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncPlaylist(final Playlist newPlaylist)
	{
		// When the service has no playlist, the new one is handed over directly; when it holds a
		// different playlist, the method returns without changing the service.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service's current index is kept if it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by URL; for example an item missing from the list, and with no
					// URL match, leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem current = audioService.getCurrentItem();
						
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The playback state is copied so the new list reports the same state as the
				// service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Selects the index locally, then starts the service on it; if the adapter returns no item the
	 * selection still changes but nothing plays.
	 */
	private void playTrack(final int index)
	{
		final Playlist modifiable = playlist;
		
		if (modifiable != null)
		{
			modifiable.setCurrentIndex(index);
		}
		
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		
		if (item == null)
		{
			return;
		}
		
		final AudioService service = audioService;
		
		if (service != null)
		{
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoplay(false);
			
			final Intent intent = new Intent(service.getPlayAction(),
					null, this, service.getClass());
			intent.putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", index);
			startService(intent);
			// The cached title view is cleared so updatePlayerUi refreshes the title text from the
			// service.
			trackTitleView = null;
			
			// A service reference kept after disconnection is bound again so its callbacks resume.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}
	
	/**
	 * The seek bar is enabled only while the service holds this playlist; with an active track,
	 * max is the duration and a position of -1 shows as 0 and "0:00".
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			final AudioService service = audioService;
			
			if (service != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if (service.hasActiveTrack())
				{
					seekBar.setMax(service.getDuration());

					if (trackTitleView == null)
					{
						final String trackTitle = service.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					
					final int position = service.getPosition();
					String positionString = "0:00";
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionString = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText(positionString);
					String durationString = "0:00";
					final int duration = service.getDuration();
					
					if (duration != -1)
					{
						durationString = TimeFormat.format(duration);
					}
					
					setTotalTimeText(durationString);
					
					// progressUpdater is scheduled only while playing and then reschedules itself.
					if (service.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only while the service holds this playlist;
				// programmatic progress updates just pass through.
				final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					
					@Override public void onStartTrackingTouch(final SeekBar seekBar)
					{
					}
					
					@Override public void onStopTrackingTouch(final SeekBar seekBar)
					{
					}
				};
				
				seekBar.setOnSeekBarChangeListener(seekBarListener);
				updatePlayPauseVisibility(service.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Each tick toggles the current-time label between visible and invisible; started while paused
	 * and stopped on other states and in onStop.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override public void run()
		{
			TextView text = currentTimeView;
			
			if (text != null)
			{
				if (labelVisible)
				{
					text.setVisibility(View.VISIBLE);
				}
				else
				{
					text.setVisibility(View.INVISIBLE);
				}
				
				labelVisible = !labelVisible;
			}
		}
	});
	
	private boolean labelVisible = false;
	
	/**
	 * Updates the seek bar and time label from the service position each second while the service
	 * is playing; it ends once playback stops or the seek bar is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run()
		{
			if (audioService == null)
			{
				return;
			}
			
			if (seekBar != null)
			{
				final int position = audioService.getPosition();
				
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					// Repeat in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private void setCurrentTimeText(final String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}
	
	private void setTotalTimeText(final String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}
	
	/**
	 * True when the service holds the same playlist as this screen, whether or not audio is
	 * currently running.
	 */
	private boolean isPlaylistPlaying()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds "title (album, artist, year)" using only the non-empty parts; for example album "A",
	 * artist "B" and no year gives "Song (A, B)", and the URL is appended when the item allows
	 * sharing it; a track without a title uses its URL.
	 */
	private String getNowPlayingText(final AudioItem item)
	{
		String trackTitle = "";
		
		if (item != null)
		{
			String title = item.title;
			
			if (title != null && title.length() > 0)
			{
				String metadata = title;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					metadata += " (";
					
					if (hasAlbum)
					{
						metadata += album;
						
						if (hasArtist)
						{
							metadata += ", " + artist;
						}
						
						if (hasYear)
						{
							metadata += ", " + year;
						}
					}
					else if (hasArtist)
					{
						metadata += artist;
						
						if (hasYear)
						{
							metadata += ", " + year;
						}
					}
					else if (hasYear)
					{
						metadata += year;
					}
					
					metadata += ")";
				}
				
				title = metadata;
				trackTitle = title;
				
				if (item.shouldShareUri())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					
					trackTitle += item.url;
				}
			}
			else
			{
				final String url = item.url;
				
				if (url != null && url.length() > 0)
				{
					trackTitle = item.url;
				}
			}
		}
		
		// The result is always wrapped in the listening_to string, even when no title or URL was
		// found.
		return getString(R.string.listening_to, trackTitle);
	}
	
	private void updatePlayPauseVisibility(final boolean isPlaying)
	{
		// Pause shows only when playing and the service holds this playlist; play shows in every
		// other case.
		final boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (isPlaylistPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Applies the mode to the screen's playlist, reshuffling it when turned on, mirrors it into
	 * the service's playlist, updates the icon and stores the mode name.
	 */
	private void setShuffleMode(
		final Playlist.ShuffleMode shuffleMode, final String toastMessage)
	{
		final Playlist pl = playlist;
		
		if (pl != null)
		{
			pl.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				pl.shuffle();
			}
		}
		
		final AudioService service = audioService;
		Playlist servicePlaylist = null;
		
		if (service != null)
		{
			servicePlaylist = service.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When hasTelephony is not the issue but shuffle is: the service list is
				// reshuffled only when copyShuffleOrder(pl) is false, so a list holding the same items
				// is not shuffled a second time.
				if (pl == null || !servicePlaylist.copyShuffleOrder(pl))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		final SharedPreferences prefs = getAudioActivityPreferences();
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (button != null)
		{
			// SHUFFLE keeps the current drawable and only tints it with the accent color.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case SHUFFLE:
				{
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * The service, the screen's playlist, the icon and the stored preference all get the same
	 * repeat mode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String toastMessage)
	{
		final AudioService service = audioService;
		
		if (service != null)
		{
			service.setRepeatMode(repeatMode);
		}
		
		final Playlist pl = playlist;
		
		if (pl != null)
		{
			pl.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getAudioActivityPreferences();
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
		final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (button != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS:
				{
					// The last color filter replaces the one set from colorPrimary, so the icon
					// ends tinted with the accent color.
					Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					button.setImageDrawable(icon);
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					button.setColorFilter(color);
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
 	
	/**
	 * Below API 23 there is no write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * A missing telephony manager counts as having telephony; otherwise a phone type other than
	 * PHONE_TYPE_NONE is required.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager manager = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		
		if (manager != null)
		{
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				return true;
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Without a refresh item the request is remembered in progressWhenReady and started by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		
		progressWhenReady = false;
	}
	
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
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
	 * A textColor of -1 derives the accent from the toolbar theme's primary color; if that theme
	 * attribute is missing, the accent keeps its previous value.
	 */
	private void applyThemeColors(final int textColor)
	{
		if (textColor == -1)
		{
			final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				final int themePrimaryColor = ThemeUtils.getThemeColor(this, resId);
				final int defaultColor = ThemeUtils.getContrastingColor(themePrimaryColor);
				accentColor = defaultColor;
			}
		}
		else
		{
			accentColor = textColor;
		}
		
		// The shuffle and repeat icons use a secondary color derived from the theme primary and
		// the accent when the theme is known, otherwise the accent itself.
		iconColor = accentColor;
		
		final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		
		if (resId != 0)
		{
			final int themePrimaryColor = ThemeUtils.getThemeColor(this, resId);
			iconColor = ThemeUtils.getSecondaryColor(themePrimaryColor, accentColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}
	
	/**
	 * False for a null URL or one equal to lastBadHtml; true for any other URL.
	 */
	private boolean isNotLastBadHtml(final String url)
	{
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The system-sound request (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
	 * permission step; -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * Asks before opening the system write-settings screen for this package; declining or
	 * cancelling drops the pending request, and accepting resumes in onActivityResult with code
	 * 50.
	 */
	private void requestWriteSettingsPermission(final int permissionCode, final int trackIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingPermissionTrack = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev601399.app628826"));
						startActivityForResult(intent, 50);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
						break;
					}
					
					default:
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		
		final DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
			@Override public void onCancel(final DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		};
		
		showConfirmDialog(message, listener, cancelListener);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the button constant.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener
	)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * With storage permission granted the sound is set at once; otherwise the request uses
	 * permissionCode as its request code so onRequestPermissionsResult can map 1, 2 or 3 back to
	 * the sound type.
	 */
	private void requestStoragePermission(final int permissionCode, final int trackIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingPermissionTrack = trackIndex;
		final Activity activity = this;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				final DialogInterface.OnClickListener listener = new DialogInterface
					.OnClickListener() {
					@Override public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(activity, new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingPermissionCode);
								
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
								break;
							}
							
							default:
							{
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};
				
				final DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override public void onCancel(final DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, permissionCode);
			}
		}
		else
		{
			switch (permissionCode)
			{
				case 1:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case 2:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case 3:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(final int ringtoneType)
	{
		int resourceId;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			
			default:
			{
				throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return getString(resourceId);
	}
	
	/**
	 * The track comes from pendingPermissionTrack, which was set before the request; both pending
	 * values are cleared for every request code.
	 */
	@Override public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid track index, a non-live
	 * source, and telephony for ringtones, showing a toast and stopping at the first failure
	 * before starting SetRingtoneService.
	 */
	private void startSetRingtone(final int trackIndex, final int ringtoneType)
	{
		final String state = android.os.Environment.getExternalStorageState();
		final boolean externalStorageOk = android.os.Environment.MEDIA_MOUNTED.equals(state);
		
		if (!externalStorageOk)
		{
			final String errorMessage = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeLabel(ringtoneType));
			
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		final Playlist p = playlist;
		
		if (p == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		final AudioItem item = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : null;
		
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
				.show();
			
			return;
		}
		
		if (item.source.isLiveStream())
		{
			final String errorMessage = getString(R.string.unable_to_set_live_stream,
					getSoundTypeLabel(ringtoneType));

			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_FOLDER", p.folder);
		intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * Fills the info dialog from a metadata result on the handler's thread: the song title goes
	 * under the track title after a blank line, and online status and listener counts form the
	 * statistics block; without a result only the track title and description are shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackResult)
	{
		infoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override public void run()
				{
					removeDialog(3);
					String shoutcast = "";
					
					if (trackResult != null && trackResult != TrackResult.empty())
					{
						String separator = System.getProperty("line.separator");
						String description = trackResult.getSongTitle();
						
						if (description.length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + description;
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						String status;
						
						// Any non-zero online value counts as online.
						if (trackResult.online != 0)
						{
							status = getString(R.string.metadata_status_online);
						}
						else
						{
							status = getString(R.string.metadata_status_offline);
						}
						
						shoutcast =
							status + separator +
							
							getString(R.string.metadata_current_listeners, trackResult.currentListeners,
								trackResult.uniqueListeners) + separator +
							
							getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, trackResult.maxListeners) + separator +
							getString(R.string.metadata_bitrate, trackResult.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNotLastBadHtml(item.url);
				}
			});
		}
	}

	/** Blanks the six track-info fields before new info is filled in. */
	void clearTrackInfoDialogFields()
	{
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}
	
	/** Drops the finished metadata task and its item. */
	void clearTrackInfoTask()
	{
		infoTask = null;
		trackInfoItem = null;
	}
	
	/** New info opens at the top of the dialog. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
