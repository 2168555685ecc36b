/*
 * Plays audio with a single MediaPlayer. onStartCommand maps the PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT intents onto play, startTrack, playNext and stop, and the player's prepared, completion and
 * error callbacks move playback on from there. Every state change goes through setState, which
 * copies the state into the playlist, broadcasts it locally, and shows or removes the foreground
 * notification. A PLAY for a list that is not current sends that list's load request and waits.
 * The playlist managers' static onPlaylistExpanded and onPlaylistLoaded calls reach the service
 * through the static instance and are posted to the main thread, where they end that wait.
 */
package com.mivorio.dev601399.app628826;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the audio screens hand over with one MediaPlayer. The screens bind to it
 * (action START), drive it with the intents named by the get...Action methods and follow it
 * through local broadcasts. While a track plays, an ongoing notification leads back to the screen
 * that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/** The player's state; the STATE_CHANGED broadcast carries its name(). */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * These are the actions of the start intents that onStartCommand handles; the screens read
	 * them through the get...Action methods.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev601399.app628826.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev601399.app628826.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev601399.app628826.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev601399.app628826.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.mivorio.dev601399.app628826.audio.action.NEXT";

	/**
	 * These are the extras of a PLAY intent: the index of the track to play, the id of the list it
	 * belongs to, and a PendingIntent that makes that list's manager load it.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev601399.app628826.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app628826.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev601399.app628826.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The channel is created in onCreate on Android O and later; every startForeground uses the
	 * same notification id, so each call replaces the previous notification.
	 */
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, so the playlist managers' static calls from their worker threads reach
	 * it; null while none runs.
	 */
	private static volatile AudioService instance;

	/**
	 * Track to play when the list a PLAY waits for arrives (see onPlaylistLoaded). The screens set
	 * it to 0 after every hand-over.
	 */
	public int startIndex;

	/** A PLAY waits for the list awaitedPlaylistId; a hand-over (setPlaylist) ends the wait. */
	private boolean autoplay;
	private String awaitedPlaylistId;
	/** The waiting PLAY's load request; sent once more when its list has been expanded. */
	private PendingIntent playlistLoadIntent;

	/**
	 * The playlist stays null until a screen hands one over or a waited-for list arrives; until
	 * then play, playNext, PREVIOUS and setRepeatMode do nothing.
	 */
	private Playlist playlist;
	/**
	 * This is the track last handed to the player; stop clears it, so afterwards getNowPlayingText
	 * returns empty and isStreaming returns false.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;
	private Handler handler;

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;
		// Posts from the playlist managers' threads run on this main-thread handler, so
		// onPlaylistLoaded and onPlaylistExpanded change the fields on the main thread.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock held while playing keeps the CPU running with the screen off.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		// Notification channels exist only from Android O on; on earlier versions
		// NotificationCompat ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent falls through every branch, so the call only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action))
		{
			// A missing index means track 0; play also falls back to track 0 when the index lies
			// outside the list.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY for another list (the download-and-play intent) has that list loaded by its
			// manager first; onPlaylistLoaded then plays the track.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Without a load request, a PLAY for another list has no effect.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null)
				{
					try
					{
						loadIntent.send();
						// The wait is recorded only after send() has returned, so the current list
						// and the current playback are not touched until the awaited list arrives.
						playlistLoadIntent = loadIntent;
						awaitedPlaylistId = playlistId;
						startIndex = index;
						// autoplay marks the wait; setPlaylist or setAutoplay(false) ends it
						// before the list arrives.
						autoplay = true;
					}
					catch (PendingIntent.CanceledException e)
					{
					}
				}
			}
			else
			{
				// This branch covers the same list and a PLAY with no list id: play resumes, keeps
				// or starts the track in the current list.
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			// PAUSE acts only while playing; a PAUSE during Preparing is ignored, and onPrepared
			// starts the track anyway.
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				// startTrack restarts whatever track the index names after previous(), even when
				// that is the same track.
				playlist.previous();
				startTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			// false marks a manual next, which at the end of a list with repeat OFF leaves
			// playback as it is.
			playNext(false);
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The static reference is cleared only while it still names this service, so the static
		// callbacks stop reaching a destroyed one.
		if (instance == this)
		{
			instance = null;
		}
		stopForeground(true);
		// The player is not used after release; onCreate makes a new player for the next service.
		player.release();
		super.onDestroy();
	}

	/**
	 * A playlist manager loaded a playlist file (called on its worker thread). When a PLAY waits
	 * for that list, it plays the waiting track.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		// instance is read once into a local, because the volatile field may become null between
		// the check and the post.
		final AudioService service = instance;
		if (service != null && loaded != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The check happens when the post runs, not when loading finished, so a
					// setPlaylist or setAutoplay(false) made in between cancels the autoplay.
					if (service.isWaitingFor(loaded))
					{
						// startIndex is read before setPlaylist and reset to 0 after it. For
						// example, a PLAY for track 3 of list X plays index 3 of X once X is
						// loaded.
						int index = service.startIndex;
						service.setPlaylist(loaded);
						service.startIndex = 0;
						service.play(index);
					}
				}
			});
		}
	}

	/**
	 * A playlist manager expanded a playlist and passes the expanded list. When a PLAY waits for
	 * that list, its load request is sent once more: the manager saves the expanded list before it
	 * takes the request, and onPlaylistLoaded then plays the waiting track from it.
	 */
	static void onPlaylistExpanded(final Playlist expanded)
	{
		final AudioService service = instance;
		if (service != null && expanded != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The request is cleared before it is sent, so repeated expansions of the same
					// list send it once at most.
					PendingIntent loadIntent = service.playlistLoadIntent;
					if (loadIntent != null && service.isWaitingFor(expanded))
					{
						service.playlistLoadIntent = null;
						try
						{
							loadIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}
			});
		}
	}

	/** A PLAY waits for the given list. */
	private boolean isWaitingFor(Playlist list)
	{
		// A loaded list with a null id never matches, and neither does a null awaited id.
		return autoplay && list.id != null && list.id.equals(awaitedPlaylistId);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The list to play from; it replaces the current one without stopping the player and ends a
	 * PLAY's wait for its list.
	 */
	public void setPlaylist(Playlist playlist)
	{
		// The player keeps playing the old currentItem; the next play or startTrack picks its
		// track from the new list.
		this.playlist = playlist;
		autoplay = false;
	}

	public void setAutoplay(boolean autoplay)
	{
		this.autoplay = autoplay;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The title of the track now playing; empty when none is.
	 */
	public String getNowPlayingText()
	{
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	/**
	 * A track is prepared, so its duration and position are valid.
	 */
	public boolean hasActiveTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	/**
	 * The current track comes over the network (a remote file or a live stream).
	 */
	public boolean isStreaming()
	{
		// Only asset tracks count as local, so a url track reports streaming even when startTrack
		// plays its cached download.
		return currentItem != null && !currentItem.isAsset();
	}

	public int getDuration()
	{
		// This returns -1 while Stopped or Preparing, because the player has no valid duration
		// then; getPosition works the same way.
		return hasActiveTrack() ? player.getDuration() : -1;
	}

	public int getPosition()
	{
		return hasActiveTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms)
	{
		if (hasActiveTrack())
		{
			player.seekTo(ms);
			// POSITION_CHANGED carries the requested position in ms, not the position the player
			// actually reaches.
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra("com.mivorio.dev601399.app628826.extra.SEEK_POSITION", ms);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			// The mode takes effect at the next playNext; the track playing now is not affected.
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * Resumes the paused track at that index, lets the playing one play on, or starts the track;
	 * an index outside the list starts the first one.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		// isSameTrack decides whether index names the loaded track; the player resumes or is left
		// alone only in that case.
		boolean current = currentItem != null && currentItem.isSameTrack(playlist.getItem(index));
		if (state == PlaybackState.Paused && current)
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (state == PlaybackState.Playing && current)
		{
			return;
		}
		// For example, index 7 in a five-track list starts track 0. A player still in Preparing is
		// reset and started again, even for the same track.
		startTrack(playlist.isValidIndex(index) ? index : 0);
	}

	private void startTrack(int index)
	{
		// When the item is null, nothing changes and the current index stays as it was.
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			return;
		}
		// The index is stored before loading, so playNext and PREVIOUS count from this track even
		// when preparing it fails.
		playlist.setCurrentIndex(index);
		currentItem = item;
		// reset returns the player to the idle state that setDataSource needs, whatever the player
		// was doing before.
		player.reset();
		try
		{
			if (item.isAsset())
			{
				// Assets are looked up under the playlist's folder; the descriptor is closed once
				// setDataSource has returned.
				try (AssetFileDescriptor descriptor = getAssets().openFd(new File(playlist.folder, item.url).getPath()))
				{
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			}
			else
			{
				// A downloaded copy plays when the cache lists one and its file still exists;
				// otherwise the url is streamed. An empty path, also used when no cache is loaded,
				// means there is no copy.
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				String path = cache != null && cache.isDownloaded(item.url) ? cache.getFilePath(item.url) : "";
				player.setDataSource(path.length() > 0 && new File(path).exists() ? path : item.url);
			}
			// Preparation runs asynchronously: onPrepared starts playback and onError reports the
			// failure.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			fail();
			return;
		}
		// These broadcasts go out only after the source was accepted; a failed open sends ERROR
		// through fail instead.
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev601399.app628826.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
		setState(PlaybackState.Preparing);
	}

	/**
	 * Moves on in the play order. When a track ends, ONE_TRACK plays it again and OFF stops after
	 * the last track; a manual next at the end of an OFF list changes nothing.
	 */
	private void playNext(boolean trackEnded)
	{
		if (playlist == null)
		{
			return;
		}
		// ONE_TRACK replays the track only when it has finished; a manual next still moves on.
		if (trackEnded && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
		{
			startTrack(playlist.getCurrentIndex());
			return;
		}
		int index = playlist.getCurrentIndex();
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		// If advance left the index unchanged and repeat is OFF, the end of the list is reached: a
		// finished track stops, and a manual next does nothing. With any other repeat mode, the
		// track at the unchanged index starts again, for example in a one-track list.
		if (playlist.getCurrentIndex() != index || playlist.repeatMode != Playlist.RepeatMode.OFF)
		{
			startTrack(playlist.getCurrentIndex());
		}
		else if (trackEnded)
		{
			stop();
		}
	}

	private void stop()
	{
		// The player is reset, not released, because a bound screen keeps the service alive past
		// stopSelf and the next PLAY reuses the same player.
		player.reset();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// stopSelf ends the service only once no screen is bound to it.
		stopSelf();
	}

	/**
	 * The track cannot be played: the player stops and the screens show the error.
	 */
	private void fail()
	{
		// The title is read before stop clears currentItem, so the error message can name the
		// failed track.
		String title = getNowPlayingText();
		stop();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra("com.mivorio.dev601399.app628826.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		playNext(true);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Sets the state, copies it to the playlist for its rows, tells the screens, and shows the
	 * ongoing notification while a track is prepared or played.
	 */
	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			// Only the current playlist receives the new state; a playlist that was replaced keeps
			// its last value.
			playlist.playbackState = state;
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra("com.mivorio.dev601399.app628826.extra.STATE", state.name());
		// PLAYER_TYPE always says STREAM, for every track including asset ones.
		intent.putExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		broadcastManager.sendBroadcast(intent);

		if (state == PlaybackState.Preparing || state == PlaybackState.Playing)
		{
			// This runs on every change to Preparing or Playing, which also refreshes the
			// notification title for a new track.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else
		{
			// Paused and Stopped drop the foreground status and remove the notification.
			stopForeground(true);
		}
	}

	/**
	 * Its tap opens the screen named by the playlist id, with "fromNotification".
	 */
	private Notification buildNotification()
	{
		Intent intent = new Intent();
		// playlist.id serves as the class name of the screen to open.
		intent.setClassName(this, playlist.id);
		intent.putExtra("fromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent is reused and updated
		// for every notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.title)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private static Intent newBroadcast(String name)
	{
		// Each broadcast action is the app's broadcast prefix plus the given name, for example
		// newBroadcast("ERROR") gives an action ending in broadcast.ERROR, sent with the default
		// category.
		Intent intent = new Intent("com.mivorio.dev601399.app628826.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
