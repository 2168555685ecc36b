/*
 * Runs one playlist screen whose list lives in a manager service when it is expandable. onCreate
 * asks that manager to load a saved file, onStop hands the current list back to be saved, and the
 * answers arrive as local broadcasts that a receiver, registered only from onStart to onStop,
 * turns into a new list or an expand request. A row tap gives the list to the bound AudioService
 * and starts playback; the context menu's track info entry stores trackInfoItem and opens progress
 * dialog 3. Preparing dialog 3 starts a stream, asset or remote metadata task, whose callback
 * fills the shared trackInfo fields and opens dialog 2, which copies them into its view.
 */
package com.mivorio.dev601399.app628826;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio screen 358390: the playlist of its Audio358390 arrays, loaded, expanded and saved through
 * Audio358390_PlaylistManager. A row tap plays the row through AudioService; the row context menu
 * shows its track info through its nested TrackInfoResultListener, TrackInfoCallback,
 * ShowTrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audio358390 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	/**
	 * Null until onCreate or a manager broadcast supplies it; playTrack and the menu code test for
	 * that.
	 */
	private Playlist playlist;
	/**
	 * Set once in onCreate; when false the list comes straight from resources and the manager
	 * never loads, expands or saves it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Filled in by onServiceConnected and emptied on disconnect or destroy; while null a row tap
	 * does nothing.
	 */
	private AudioService audioService;
	/**
	 * What bindService returned: onStop unbinds only a binding that was made, and a failed one is
	 * tried again on the next onStart.
	 */
	private boolean serviceBound = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Tied to the looper of the thread creating the activity, so its runnables run there after the
	 * running dialog callback returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set by each result path before showDialog(2) and cleared by that dialog's OK button or
	 * cancel; the view is filled only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Shown by dialog 2: a null or empty string hides its row, and an empty title falls back to
	 * the no-title text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Which item dialog 3 fetches for; must be set before showDialog(3) and is cleared once the
	 * fetch ends, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The metadata task in flight, so cancelling the progress dialog or destroying the activity
	 * can stop it.
	 */
	MetadataLoadTask infoTask;
	private View trackInfoView;
	/**
	 * Applied whenever dialog 2 is prepared; every write to it sets 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * The single stream url whose fetch last failed with a recorded code; the next recorded
	 * failure overwrites it. Volatile, so a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;
	
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio358390_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio358390_track_types, R.array.Audio358390_track_files);
		
		if (!playlistExpandable)
		{
			// A plain list is built straight from the resource arrays, with the same path and id
			// as the seed list used in expandPlaylist.
			final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.path = "Audio358390/playlist_628826_601399_358390";
			builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
			builder.id = getClass().getName();
			playlist = builder.fromResources(
				this,
				R.array.Audio358390_track_files,
				R.array.Audio358390_track_titles,
				R.array.Audio358390_track_descriptions,
				R.array.Audio358390_track_types).build();
			
			updatePlaylistView();
		}
		else if (!Audio358390_PlaylistManager.isLoadingOrExpanding(this))
		{
			// 86400000 ms is one day: an older saved list is not loaded but expanded again. While
			// the manager is already loading or expanding, its broadcast will deliver the list.
			loadPlaylist(86400000);
		}
	}
	
	@Override protected void onRestart()
	{
		super.onRestart();
		
		// Back from Home: an expansion that ended while the screen was stopped sent its broadcast
		// to no receiver, so the list is expanded again (EXPANDED) or loaded (SAVED).
		if (playlistExpandable)
		{
			final PlaylistStatus status = Audio358390_PlaylistManager.readStatus(this);
			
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
	
	/**
	 * Undone in onStop; the flag and the null test stop a repeated onStart from binding or
	 * registering a second time.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		
		if (!serviceBound)
		{
			// BIND_AUTO_CREATE creates the service when needed; the connection arrives later in
			// onServiceConnected, not during this call.
			serviceBound = bindService(new Intent(this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (playlistManagerReceiver == null)
		{
			// Covers the manager's three outcomes; the receiver singles out NOT_LOADED and treats
			// LOADED and EXPANDED the same.
			final IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}
	
	@Override protected void onStop()
	{
		super.onStop();
		
		// Saving is skipped while the manager is saving or expanding, so two writes to the same
		// file are never queued together.
		if (playlistExpandable && !Audio358390_PlaylistManager.isSavingOrExpanding(this))
		{
			// Sends the current list to be written to Audio358390_playlist.json, the file that the
			// next load reads.
			savePlaylist();
		}
		
		if (serviceBound)
		{
			// Unbinding does not trigger onServiceDisconnected, so audioService keeps its value
			// until the next connection or onDestroy.
			unbindService(playerConnection);
			serviceBound = false;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}
	
	@Override protected void onDestroy()
	{
		// A metadata task still running is cancelled so that it cannot post a dialog to a
		// destroyed activity.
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
	 * The binder is cast to ServiceBinder, so AudioService must return that type from onBind or
	 * the cast throws.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName className,
				final IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		}
		
		@Override public void onServiceDisconnected(final ComponentName className)
		{
			audioService = null;
		}
	};
	
	/**
	 * Local broadcasts are delivered on the main thread, so onReceive may change the playlist and
	 * view directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context,
				final Intent intent)
		{
			if ("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
			{
				// When no saved file could be loaded, the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else
			{
				// PLAYLIST_LOADED and PLAYLIST_EXPANDED: the manager holds the new list.
				final Playlist loaded = Audio358390_PlaylistManager.getLoadedPlaylist();
				
				if (loaded != null)
				{
					playlist = loaded;
					updatePlaylistView();
				}
			}
		}
	}
	
	/**
	 * Requests a read of Audio358390_playlist.json no older than maxAgeMillis; the outcome comes
	 * back only as a broadcast, and NOT_LOADED makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent loadIntent = new Intent("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.LOAD",
				null, this, Audio358390_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358390_playlist.json");
		loadIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * The manager is handed a seed playlist and the ids of the four resource arrays to expand it
	 * from. SAVE_AFTER_EXPANDING writes the result to the file that loadPlaylist reads.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio358390_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio358390/playlist_628826_601399_358390";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.id = getClass().getName();
		// The seed list is put in the manager before startService, so it is waiting when the
		// service handles EXPAND.
		Audio358390_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio358390_track_files);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio358390_track_titles);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio358390_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio358390_track_types);
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358390_playlist.json");
		expandIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}
	
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.SAVE",
				null, this, Audio358390_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358390_playlist.json");
		// The list goes to the manager through its static slot rather than the intent, so this
		// must precede startService.
		Audio358390_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void updatePlaylistView()
	{
		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as click and context menu listener, so row taps reach
			// onItemClick and menus reach onCreateItemContextMenu.
			AudioListAdapter adapter = new AudioListAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio358390);
			// This screen handles none of the download and playback entries.
			adapter.itemEntries = false;
			recyclerView.setAdapter(adapter);
		}
		else
		{
			((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}
	
	@Override public void onItemClick(final int position)
	{
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
	}
	
	/**
	 * The service takes this list and plays the track at the index. Nothing happens before the
	 * service is connected or for an index with no item.
	 */
	private void playTrack(final int index)
	{
		// Copied to a local so the null test and the calls below see one reference.
		final AudioService service = audioService;
		
		if (service == null || playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		
		playlist.setCurrentIndex(index);
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoplay(false);
		
		// Both the action and the target class come from the service instance, so a subclass gets
		// its own play action.
		final Intent intent = new Intent(service.getPlayAction(),
				null, this, service.getClass());
		intent.putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", index);
		startService(intent);
	}
	
	@Override public void onCreateItemContextMenu(
		final ContextMenu menu,
		final int position
	)
	{
		// With no list or no item at this position nothing is added and the menu stays empty.
		final AudioItem track = playlist != null ? playlist.getItem(position) : null;
		
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}
	
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// Group 6 is track info; the item id is the track position.
		if (item.getGroupId() != 6)
		{
			return super.onContextItemSelected(item);
		}
		
		// The track is found again by the item id, in the list as it stands when the entry is
		// chosen.
		final AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
		
		if (track != null)
		{
			// trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it to
			// pick the fetch.
			trackInfoItem = track;
			showDialog(3);
		}
		
		// Reported as handled even when no track is found, so group 6 never reaches the
		// superclass.
		return true;
	}
	
	@Override protected Dialog onCreateDialog(final int id)
	{
		// Each managed dialog is built once per id and kept until removeDialog, but
		// onPrepareDialog runs on every showDialog, so the work for each request lives there.
		switch (id)
		{
			// track info
			case 2:
			{
				// Stored in a field because onPrepareDialog writes into this view, not into the
				// dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			}
			
			// getting track info
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(final DialogInterface dialog)
					{
						// With no task running, a cancel only closes the dialog and leaves
						// trackInfoItem set.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							
							// Removed so the next request builds a new progress dialog.
							removeDialog(3);
						}
					}
				});
				
				return progressDialog;
			}
			
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			// Example: a null or empty title shows the track_has_no_title string.
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
				trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			
			// Posted so the scroll runs after the new text is laid out; scrolling at once could be
			// capped by the old content height.
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable() {
				@Override public void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == 3)
		{
			// Kept in a local since the callbacks below hold this item while the field may be
			// cleared in the meantime.
			final AudioItem item = trackInfoItem;
			
			// A null item means the fetch was cancelled or the item was never set. The progress
			// dialog is then removed in a posted task, which runs after showDialog has returned.
			if (item == null)
			{
				handler.post(new Runnable() {
					@Override public void run()
					{
						removeDialog(3);
					}
				});
			}
			else if (item.source.isLiveStream())
			{
				// A live stream whose status page failed before shows its basic info at once.
				if (isNotLastBadHtml(item.url))
				{
					// The listener carries this item, so the result is shown for it even if
					// trackInfoItem changes before the fetch ends.
					final MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoResultListener(this, item));
					infoTask = fetchTask;
					// Example: if this fetch fails with -1 or -3, lastBadHtml becomes this url and
					// the next request for the stream goes to the posted branch below.
					fetchTask.execute(item.url);
				}
				else
				{
					// Posted like the null case, so dialog 3 is removed only after showDialog(3)
					// has finished.
					handler.post(new ShowTrackInfoRunnable(this, item));
				}
			}
			else if (item.isAsset())
			{
				// The same callback type serves asset and remote reads; storing the task first
				// lets a cancel reach it.
				final AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoCallback(this, item));
				infoTask = assetTask;
				
				try
				{
					// Assets live under the playlist folder when one is set.
					String assetPath = item.url;
					// Example: folder music and url a.mp3 open music/a.mp3; a null or empty folder
					// opens a.mp3 as it is.
					final String folder = playlist.folder;
					
					if (folder != null && !"".equals(folder))
					{
						assetPath = folder + "/" + assetPath;
					}
					
					// openFd throws IOException for a missing asset or one stored compressed; the
					// task closes the descriptor when it is done.
					final AssetFileDescriptor fd = getAssets().openFd(assetPath);
					assetTask.execute(fd);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// The task never ran, so it is only dropped, and the error toast is posted to
					// run after showDialog returns.
					infoTask = null;
					trackInfoItem = null;
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			else
			{
				// Every other item is read by url through RemoteMetadataTask, reporting through
				// the same callback as assets.
				final RemoteMetadataTask remoteTask = new RemoteMetadataTask(new TrackInfoCallback(this, item));
				infoTask = remoteTask;
				remoteTask.execute(item.url);
			}
		}
	}
	
	/**
	 * Shows a row of the track info dialog (heading, rule and text) with the text, or hides it
	 * when the text is empty.
	 */
	private void showTrackInfoRow(final int headingId, final int lineId, final int textId, final String text)
	{
		// Example: null or an empty string hides heading, rule and text; 1999 shows all three with
		// that text.
		final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		final TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
	
	/**
	 * Returns false for null and for the stream url whose status page last failed. Only other
	 * urls trigger a fetch.
	 */
	private boolean isNotLastBadHtml(final String url)
	{
		// Example: after a recorded failure on url U, U gives false and any other non-null url
		// true, until the next recorded failure.
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Called when the status page of a live stream has been read (or has failed, with
	 * TrackResult.empty()). The task and item are cleared at once, and the dialog work is posted
	 * to handler, which runs on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackResult)
	{
		// Cleared before posting, so a cancel of dialog 3 in the meantime finds no task to cancel.
		infoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable() {
			@Override public void run()
			{
				removeDialog(3);
				String shoutcast = "";
				
				// TrackResult.empty() is compared by reference, so only that exact instance counts
				// as no metadata.
				if (trackResult != null && trackResult != TrackResult.empty())
				{
					// Example: item title Radio with song title Live gives Radio, a blank line,
					// then Live; an empty song title gives Radio alone.
					final String separator = System.getProperty("line.separator");
					// Its length is read, so getSongTitle must not return null for a non-empty
					// result.
					final String songTitle = trackResult.getSongTitle();
					trackInfoTitle = songTitle.length() > 0 ?
						item.title + separator + separator + songTitle : item.title;
					
					// The listener figures are joined one per line, in the order status, current
					// and unique, peak, max, bitrate.
					shoutcast =
						getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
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
				// The tags are blanked because a stream result has no artist, album or year.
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
	 * Receives metadata results for the track captured at creation.
	 */
	final class TrackInfoResultListener implements MetadataFetchTask.ResultListener
	{
		final Audio358390 activity;
		final AudioItem currentTrack;

		TrackInfoResultListener(Audio358390 activity, AudioItem audioitem)
		{
			this.activity = activity;
			this.currentTrack = audioitem;
		}

		/**
		 * Every result, empty or not, goes to showTrackInfo with the captured track; onError below
		 * opens no dialog.
		 */
		@Override
		public final void onResult(TrackResult trackresult)
		{
			activity.showTrackInfo(currentTrack, trackresult);
		}

		@Override
		public final void onError(String streamUrl, int errorCode)
		{
			// Only codes -3 and -1 store the stream url in lastBadHtml; every other code is ignored.
			switch(errorCode)
			{
			default:
				break;
			// Example: a -1 failure on url U sets lastBadHtml to U, so the next info request for U
			// skips the fetch.
			case -3: 
			case -1: 
				activity.lastBadHtml = streamUrl;
				break;
			}
		}
	}
	
	/**
	 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
	 */
	final class TrackInfoCallback implements InfoCallback
	{
		final Audio358390 activity;
		final AudioItem currentTrack;

		TrackInfoCallback(Audio358390 activity, AudioItem audioitem)
		{
			this.activity = activity;
			this.currentTrack = audioitem;
		}

		@Override
		public final void onInfo(TrackInfo trackinfo)
		{
			activity.removeDialog(3);
			activity.clearTrackInfoDialogFields();
			activity.trackInfoTitle = currentTrack.title;
			// A null result clears artist, album and year so values from an earlier track are not
			// shown.
			if(trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = currentTrack.description;
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			// Task and item are cleared before the dialog opens, so neither stays set once the
			// info is shown.
			activity.clearTrackInfoTask();
			// Shown last so the dialog reads the fields and showingTrackInfo already set.
			activity.showDialog(2);
		}
	}
	
	/**
	 * Shows the track info dialog with only the title and description of the captured track. The
	 * looked-up fields are cleared so nothing from an earlier track appears.
	 */
	final class ShowTrackInfoRunnable
		implements Runnable
	{

		final Audio358390 activity;
		final AudioItem currentTrack;

		ShowTrackInfoRunnable(Audio358390 audio358390, AudioItem audioitem)
		{
			activity = audio358390;
			currentTrack = audioitem;
		}

		@Override
		public final void run()
		{
			// Posted from onPrepareDialog when the stream's last fetch failed, so no request goes
			// out; dialog 3 is removed first.
			activity.removeDialog(3);
			activity.clearTrackInfoDialogFields();
			activity.clearTrackInfoTask();
			activity.trackInfoTitle = currentTrack.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = currentTrack.description;
			activity.resetTrackInfoScroll();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
	
	/**
	 * Posted when an asset cannot be opened: drops the progress dialog and shows a long toast
	 * instead of the info dialog.
	 */
	final class TrackInfoErrorRunnable
		implements Runnable
	{

		final Audio358390 activity;

		TrackInfoErrorRunnable(Audio358390 audio358390)
		{
			activity = audio358390;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
