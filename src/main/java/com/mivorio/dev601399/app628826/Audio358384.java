/*
 * Runs one playlist screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls, driving a bound audio service and a bound cache service. onCreate builds the playlist
 * straight from resource arrays, or asks a playlist-manager service to load or expand it; the
 * result comes back as a local broadcast to PlaylistManagerReceiver, which installs the list,
 * hands it to the audio service and starts a cache sync. onStart binds both services and registers
 * three receivers, and onStop unbinds and unregisters them, so they exist only between those two
 * calls. Playback state reaches the screen through AudioServiceReceiver broadcasts and a
 * once-a-second seek bar poll. Shuffle and repeat choices are written to shared preferences, which
 * getShuffleMode and getRepeatMode read first.
 */
package com.mivorio.dev601399.app628826;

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
 * Serves as click listener for its own control buttons, and as both the row-click and the
 * context-menu listener that refreshPlaylistView passes to AudioListAdapter.
 */
public class Audio358384 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Starts at -1, meaning not yet read; onCreate fills it from AppInfo.getAccentColor, and the
     * share actions pass it to AppInfo.getAppName for their fallback text.
     */
    int accentColorIndex = -1;
    /**
     * Holds 1, 2 or 3 (ringtone, notification sound, alarm, the same numbers as the context-menu
     * groups) while a permission round trip is under way, and -1 when none is. It survives the
     * trip to the system settings screen and the permission prompt, so onActivityResult and
     * onRequestPermissionsResult know which sound type to finish setting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending ringtone request applies to, or -1; set and cleared together with
     * pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    /**
     * Turns audio-service broadcasts into updates of the seek bar, time text, title and play/pause
     * buttons. It is registered with the local broadcast manager in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Drops every broadcast while the service holds a different playlist, so playback
            // started from another screen does not move this screen's controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev601399.app628826.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; Enum.valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The blink toggles the time text between visible and invisible, so after
                        // stopping it the view is set visible; otherwise it could stay hidden.
                        if (Audio358384.this.blinkHandler != null && currentTimeView != null)
                        {
                            Audio358384.this.blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not the no-track message, so that
                        // message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button at once,
                    // and resets the position to 0:00 before any progress arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (Audio358384.this.blinkHandler != null && currentTimeView != null)
                        {
                            Audio358384.this.blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // setupSeekBar reads the new duration and position from the service and,
                        // while it is playing, starts the one-second progress poll.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (Audio358384.this.blinkHandler != null && currentTimeView != null)
                        {
                            Audio358384.this.blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused player makes the current time flash until playback resumes or
                        // stops.
                        if (Audio358384.this.blinkHandler != null)
                        {
                            Audio358384.this.blinkHandler.start();
                        }
                        break;

                }
                // Redraws every row after any state change so the rows can show the new playing,
                // paused or stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev601399.app628826.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is in the same units as the seek bar maximum set from
                    // getDuration, and TimeFormat turns it into text; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev601399.app628826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev601399.app628826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no-track message instead of a blank line.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        // A non-empty title that arrives while the service is stopped is blanked,
                        // matching the Stopped case above, unless the no-track message is showing.
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                title = "";
                            }

                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev601399.app628826.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev601399.app628826.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title only when the broadcast carries one.
                String error = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            if ("com.mivorio.dev601399.app628826.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Installs the playlist that the manager service produced, or reacts to its failure, in answer
     * to the requests sent by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean sameTrack;
            if ("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameTrack starts true whenever a service is bound and is then narrowed to
                // whether the service's list is the same playlist as the one this screen held
                // before the swap. For example, a bound service with no playlist keeps it true, so
                // the new list is handed over below.
                sameTrack = audioService != null;
                if (audioService != null && audioService.getPlaylist() != null)
                {
                    Playlist playlist = audioService.getPlaylist();
                    sameTrack = playlist.isSamePlaylist(Audio358384.this.playlist);
                }
                // The modes are read from preferences before the list is replaced and copied onto
                // the new list, so a loaded file does not override the user's shuffle and repeat
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager service publishes its result through the static getCurrentPlaylist
                // rather than in the broadcast; a null there leaves the current list in place.
                Playlist playlist = Audio358384_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio358384.this.playlist = playlist;
                    Audio358384.this.playlist.repeatMode = repeatMode;
                    Audio358384.this.playlist.shuffleMode = shuffleMode;
                    // Matches the new list's current index to what the service is playing before
                    // the adapter is pointed at it, so the highlighted row is right on first draw.
                    syncWithServicePlaylist(Audio358384.this.playlist);
                    refreshPlaylistView();
                    startCacheSyncTask();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager right after a load. The expand
                    // branch below skips this, because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();

                    // When the service held this screen's previous list, or no list, it is
                    // switched to the new list object and its startIndex is reset to 0.
                    if (sameTrack)
                    {
                        audioService.setPlaylist(Audio358384.this.playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // setupSeekBar does not start the blink, so a player that was paused before
                    // the reload gets its flashing time back here.
                    if (Audio358384.this.audioService != null && Audio358384.this.isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (Audio358384.this.blinkHandler != null)
                            {
                                Audio358384.this.blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // by expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                sameTrack = audioService != null;
                if (audioService != null && audioService.getPlaylist() != null)
                {
                    Playlist playlist = audioService.getPlaylist();
                    sameTrack = playlist.isSamePlaylist(Audio358384.this.playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio358384_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio358384.this.playlist = playlist;
                    Audio358384.this.playlist.repeatMode = repeatMode;
                    Audio358384.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio358384.this.playlist);
                    refreshPlaylistView();
                    startCacheSyncTask();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameTrack)
                    {
                        audioService.setPlaylist(Audio358384.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops when the expansion ends, whether or not a playlist
                // came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; Enum.valueOf throws on an
                // unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.STATUS");
                if (stateName != null)
                {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state)
                    {
                        // An expansion error stops the spinner and then falls through to the
                        // shared break; loading and saving errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * serviceBinding is set just before bindService and serviceBound when the connection arrives.
     * onStop unbinds when either is set, so a bind still in flight is released too, and onStart
     * binds only when both are clear.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;

    /**
     * Set when the cache connection arrives; startCacheSyncTask does nothing until it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * The receivers below are registered with this process-local manager, so they only see
     * broadcasts sent inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These views are looked up lazily and kept; onStop and playTrack set seekBar and
     * trackTitleView back to null so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Next visibility the blink runnable applies to the current-time text; flipped on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be rebuilt with the same text and scroll position after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo", so onCreate can
     * tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataLoadTask pendingTask;
    /**
     * Compared by isNewHtml: a live stream whose url equals this value is shown without a new
     * metadata fetch. volatile makes a write from one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Latest cache sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh menu item, kept only while the refresh action exists, so startRefreshAnimation and
     * stopRefreshAnimation can swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist comes from expandable resource arrays through the manager service
     * rather than being built directly; restored from the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track (index 0) is played once the service is bound and the list is
     * ready. onCreate sets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * True when a spinner was wanted before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is created.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; only expandable lists set it.
     */
    private boolean refreshNeeded;

    private int toolbarColor;
    /**
     * Tint for enabled controls and for indicators in their off state. Both start with the same
     * value, and applyThemeColors derives them from the toolbar theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state and compared against the no-track message.
     */
    private String statusText;

    private CacheController pendingCallback;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True while the track-info dialog should be showing; cleared by its OK and cancel handlers
     * and used to decide whether to refill it.
     */
    boolean showingTrackInfo;

    /**
     * Gate the context-menu entries and their handlers. With these initial values the menu offers
     * track info and share; the ringtone, notification and alarm entries appear only when their
     * flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Controls whether the options menu shows the share action or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The list this screen shows and edits. It may be replaced by the manager's result or by the
     * service's own list object when both hold the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so repeated messages update its text rather than
     * creating a new Toast each time.
     */
    private Toast toast = null;

    /**
     * The runnable given to BlinkController flips the current-time text between visible and
     * invisible each time it runs. Code that stops the blink sets the view visible again so it
     * cannot stay hidden.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio358384.this.currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so posted work runs on that thread's looper; task
     * results use it to update the dialogs.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Row to play once the service and list are ready, taken from the "AutoPlayTrack" intent
     * extra; -1 means none. It is reset to -1 after use so it fires once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text for one item: the title with any artist, album and year in parentheses,
     * then the url when the item allows sharing it. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". An item with no title uses its url alone, and
     * the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String itemName = "";
        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty; the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";
                    if (hasArtist)
                    {
                        name += artist;
                        if (hasAlbum)
                        {
                            name += ", " + album;
                            if (hasYear)
                            {
                                name += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        name += album;
                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }
                    name += ")";
                }
                // The url follows the text after one space.
                if (item.shouldShareUri())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }
                    name += item.url;
                }
                itemName = name;
            }
            else
            {
                // Without a title, no artist, album or year is used, even if present; only a
                // non-empty url is kept.
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    itemName = item.url;
                }
            }
        }

        // Goes through the listening_to format even when itemName is empty, so the returned text
        // is never empty.
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Records the request, then checks the storage-write permission. When it is already granted,
     * the sound is set at once and the pending values are cleared. Otherwise the permission is
     * requested with requestType as the request code, so onRequestPermissionsResult can tell the
     * three sound types apart.
     */
    private void requestRingtonePermission(int requestType, int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog asks again only on OK, reusing the stored request type as
                // the request code. Cancel, back or any other button clears the pending request,
                // so nothing is set later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio358384.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);

            }
        }
        else
        {
            // Maps the request types 1, 2 and 3 to the RingtoneManager ringtone, notification and
            // alarm types; any other value sets nothing.
            switch (requestType)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON file for this screen, passing maxAge
     * through. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.action.LOAD", null, this, Audio358384_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358384_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields from a fetch result and opens dialog 2. The work is posted to
     * handler, so the fields and showDialog run on the thread that created the activity, whatever
     * thread called this.
     */
    void showTrackInfo(final AudioItem track, final TrackResult info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog (3) before the info dialog opens.
                    removeDialog(3);
                    // A null result and the shared TrackResult.empty() value are both treated as
                    // no stream data: title only and an empty stream section.
                    if (info != null && info != TrackResult.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // A non-empty song title is placed under the track title after a blank
                            // line, so "Station" and "Song" become "Station", an empty line, then
                            // "Song".
                            trackInfoTitle = track.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so those sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // The scroll position is reset to 0, so the new info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.url);
                }
            });
        }
    }

    /**
     * Blanks the six trackInfo* fields before a track-info helper fills them.
     */
    void clearTrackInfoDialogFields()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Drops the finished metadata task and its item.
     */
    void clearTrackInfoTask()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, stores it in preferences,
     * and shows the prompt if one is given. Switching to SHUFFLE reshuffles this screen's list
     * first; the service list then tries to copy that order, so both play in the same sequence.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list shuffles on its own when there is no local list or when
                // copyShuffleOrder reports it could not copy the order.
                if (playlist != null ? !servicePlaylist.copyShuffleOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                // commit writes before returning, and getShuffleMode reads this key first on every
                // call, so the new mode is read back at once.
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
        return;
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps whatever drawable the button has and tints it
     * active; SEQUENTIAL and any other mode restore the plain shuffle drawable and tint it
     * inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color;
            switch (mode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's list, updates the indicator,
     * stores the mode in preferences and shows the prompt if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0)
        {
            showToast(prompt);
        }
        return;
    }

    /**
     * Chooses the repeat drawable and tint: ONE_TRACK uses the repeat-one icon, ALL_TRACKS the
     * repeat icon, both in activeColor, and OFF or any other mode the repeat icon in
     * inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            switch (mode)
            {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playing is true and the service holds this screen's
     * playlist; otherwise the play button shows, so exactly one of the two is visible whenever
     * both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean audioUrlPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (audioUrlPlaying)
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
            if (audioUrlPlaying)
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
     * True for a non-null url that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream needs a new metadata fetch.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }


    /**
     * Empty or null prompts show nothing; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String prompt)
    {
        if (prompt != null && prompt.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * Records the request, then offers the system screen for changing system settings for this
     * package. The screen is opened with request code 50, and onActivityResult resumes the request
     * from there. Any answer other than OK clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev601399.app628826"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it plays the same list
    private void syncWithServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // An identical list needs no index matching; a list that is not the same playlist
                // returns early, leaving the service on whatever it plays.
                if (!servicePlaylist.isIdenticalTo(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service reports as current. Otherwise that item is found in the new list by
                    // identity and then by url; for example, a track at row 3 of the old list that
                    // sits at row 5 of the new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = playlist.indexOf(current);
                            if (index == -1)
                            {
                                index = playlist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows drawn from it
                // match the player.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no list, or holds this same playlist; in both cases it
            // gets the new list with startIndex 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Picks the control colors and tints the controls. A defaultColor of -1 means derive one: a
     * color contrasting with the toolbar theme's color, or the current activeColor when no toolbar
     * theme is set. The inactive color is a secondary shade of the toolbar theme color against
     * activeColor, or activeColor itself without a theme.
     */
    private void applyThemeColors(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                activeColor = defaultColor;
            }
        }
        else
        {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat buttons start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the actual modes.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks the conditions in order (external storage mounted, list present, valid row, not a
     * live stream, phone service for the ringtone type) and shows a toast for the first one that
     * fails. Only when all pass does it send the item, the list's folder and the ringtone type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position gives a null item and the could-not-get-item toast
                // rather than an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds may
                    // still be set on a device without a phone radio.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Play hands this screen's list to the service and starts playback at the list's current row.
     * Pause and stop send the service actions. Previous and next go through the service only while
     * it holds this list; otherwise they just move the list's current row and redraw, so the
     * selection can change without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        int id;

        if (v == null)
        {
            return;
        }
        id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this list before the play intent is sent, so the track index in
                // the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index defaults to 0.
                intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
                startService(intentPlay);

                String name = getAnalyticsEventName();
                String detail = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The button toggles between the two shuffle modes, using the stored mode as the
            // current one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves to the next repeat mode, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Lower-cases the fixed word and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String selection = "Audio";

        return selection.toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String name = getAnalyticsEventName();
        String detail = getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm, 4 share) and the item id encodes the row, which onContextItemSelected reads
     * back. Invalid rows get no menu entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {

            AudioItem item;
            item = playlist.getItem(position);
            if (item != null)
            {
                // The track-info entry is offered only when the row has an item; the sound and
                // share entries depend only on their flags.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the playlist row. An item id of -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Setting pendingItem before showDialog(3) matters: onPrepareDialog(3) reads it to
                // choose and start the metadata fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem current = playlist.getItem(itemId);
                        if (current != null)
                        {
                            pendingItem = current;
                            showDialog(3);
                        }
                    }
                    return true;

                case 1:
                    if (ringtoneEnabled)
                    {
                        // The write-settings permission is handled first, then
                        // requestRingtonePermission covers storage access, so a sound can only be
                        // set after both steps.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, itemId);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }

                    }
                    break;

                case 2:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, itemId);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }

                    }
                    break;

                case 3:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, itemId);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null)
                            {
                                String itemName = describeItem(selected);
                                // Falls back to a listening-to line naming the app when the
                                // description comes back empty.
                                if (itemName.length() == 0)
                                {
                                    itemName = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemName);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        // Only downloadable, non-live items are downloaded; others fall through to
                        // the final return.
                        if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream())
                        {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, because Android returns an existing PendingIntent when the
                            // intent and request code match.
                            int requestId = IdGenerator.next();
                            String title = selected.title;
                            // The play intent is wrapped in a PendingIntent for the cache service
                            // to fire after the download. It carries the track index, player type
                            // 0, playlist id, manager action prefix, the title when present, and a
                            // PendingIntent that starts the manager's load of this screen's JSON
                            // file.
                            Intent intentPlay = new Intent("com.mivorio.dev601399.app628826.audio.action.PLAY", null, this, AudioService.class);
                            intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", itemId);
                            intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_ID", playlist.id);
                            }
                            intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_MANAGER_PREFIX", Audio358384_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio358384_PlaylistManager.createLoadIntent(this, "Audio358384_playlist.json");
                            intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent callbackIntent = PendingIntent.getService(this, requestId, intentPlay, PendingIntent.FLAG_IMMUTABLE);
                            if (callbackIntent != null)
                            {
                                // With a bound cache service the download is requested directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the url, the autoplay flag and the callback.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selected.url, false, true, callbackIntent);
                                }
                                else
                                {
                                    Intent service = new Intent("com.mivorio.dev601399.app628826.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", selected.url);
                                    service.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(service);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream())
                        {
                            // Download without playback; the unbound path sends AUTOPLAY false and
                            // no callback.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selected.url);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivorio.dev601399.app628826.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", selected.url);
                                service.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", false);
                                startService(service);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback as
                    // there is for download and delete.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            audioCacheService.cancelDownload(selected.url);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemId);
                    String name = getAnalyticsEventName();
                    String detail = getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause is sent only when the service holds this playlist and the chosen row
                    // is its current row.
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlayingPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(itemId);
                        if (isPlayingPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseService);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlayingPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(itemId);
                        if (isPlayingPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopService);
                            return true;
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlayingPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(itemId);
                        boolean needRefresh = false;
                        // For the row being played, the player seeks to 0 and the cache's stored
                        // progress for its url is reset. For any other row only the stored
                        // progress is reset, which needs the bound cache service.
                        if (isPlayingPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteDownload(selected.url);
                            }
                            else
                            {
                                Intent service = new Intent("com.mivorio.dev601399.app628826.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", selected.url);
                                startService(service);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group either returns earlier or reaches this line, so the event counts
            // as handled even when its conditions failed; only unlisted groups reach the
            // superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then picks the
     * playlist source: an expansion or load already running in the manager, a load of the saved
     * file, or a list built straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358384_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, so later lookups
            // find it by that id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColorIndex == -1)
        {
            accentColorIndex = AppInfo.getAccentColor(this);
        }

        // gettingTrackInfo is true when a track-info fetch was in progress as the activity went away.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restores the fields written in onSaveInstanceState under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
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
                // Shows the restored title straight away, before any broadcast arrives.
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Row to start playing once the service connects or the list arrives; -1 when the
            // extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no second request is sent; the pending
        // result arrives through PlaylistManagerReceiver. On a fresh start the expandable and
        // refresh flags are computed here; after recreation the restored values are kept.
        if (Audio358384_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358384_track_types,
                        R.array.Audio358384_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio358384_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio358384_track_types,
                    R.array.Audio358384_track_files);
            // An expandable list is loaded from the saved file with a maximum age of 24 × 60 × 60
            // × 1000 = 86,400,000 ms, one day. It passes 0 instead when the track-info dialog was
            // showing or a fetch was under way.
            if (playlistExpandable == true)
            {
                refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed list is built synchronously from the resource arrays with the stored
                // modes and this class name as its id, then shown at once. The audio service is
                // not bound yet, so any autoplay waits for onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio358384/playlist_628826_601399_358384";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio358384_track_files,
                        R.array.Audio358384_track_titles,
                        R.array.Audio358384_track_descriptions,
                        R.array.Audio358384_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 leaves the controls background as it is; the text color always goes to
     * applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Dialog 2 is the track-info dialog built around trackInfoView; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the metadata task. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so a closed dialog is not rebuilt
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog also cancels the running fetch and clears
                        // its item, so no result opens the info dialog afterwards.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }


    /**
     * For dialog 2, fills the sections from the trackInfo fields; for dialog 3, starts the
     * metadata fetch for pendingItem. This runs each time the dialog is shown, so each
     * showDialog(3) starts a fresh fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the no-title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading;
                    View underline;
                    TextView textView;
                    // Artist, album, year, stream info and description each follow the same rule:
                    // heading, underline and text are visible together when the text is non-empty,
                    // and all three are gone otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted so it applies after the dialog
                            // lays out its text; ScrollView limits scrollTo to the content size,
                            // so scrolling earlier could be cut short.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null)
                        {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Live streams with a new url get a MetadataFetchTask, and a url equal to
                // lastBadHtml is shown through ShowTrackInfoRunnable without fetching. Bundled
                // assets are read by AssetMetadataTask from a file descriptor, and other files by
                // RemoteMetadataTask from the url.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        if (isNewHtml(item.url))
                        {
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new TrackInfoResultListener(this, item));
                            pendingTask = task;
                            task.execute(item.url);
                        }
                        else
                        {

                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try
                            {
                                String url = item.url;
                                // The asset path is the list's folder, or Playlist.ASSET_FOLDER
                                // without a list, joined to the url; for example folder "tracks"
                                // and url "a.mp3" open "tracks/a.mp3". A null or empty folder uses
                                // the url alone.
                                String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the task and item are cleared and
                                // an error runnable is posted in place of a result.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        }
                        else
                        {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            pendingTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed again on the next
                    // handler turn.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the menu. Share is kept as an always-visible action, or removed, according to
     * shareMenuEnabled. The refresh item is kept only when refreshNeeded, and a spinner that was
     * wanted before the item existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null)
        {
            SubMenu shuffleSub = shuffleGroup.getSubMenu();
            if (shuffleSub != null)
            {
                MenuItem shuffleSelection = shuffleSub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSelection != null)
                {
                    shuffleSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null)
        {
            SubMenu repeatSub = repeatGroup.getSubMenu();
            if (repeatSub != null)
            {
                // Starts at the off entry, which also covers any mode the switch does not list.
                int repeatSelectionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatSelectionId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatSelectionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatSelectionId = R.id.repeat_mode_all;
                        break;

                }
                MenuItem repeatSelection = repeatSub.findItem(repeatSelectionId);
                if (repeatSelection != null)
                {
                    repeatSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions. The shuffle entries change the mode but are then also passed to
     * the superclass, as are repeat entries when there is no playlist, and any unknown item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Prefers the service's now-playing text when it has an active track, adding the
            // item's url when the item allows sharing it. Without an active track it describes
            // this list's current row. An empty result falls back to a listening-to line with the
            // app name.
            case R.id.share:
                String itemName = "";
                if (audioService != null && audioService.hasActiveTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        itemName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.shouldShareUri())
                    {
                        if (itemName.length() > 0)
                        {
                            itemName += " ";
                        }
                        itemName += current.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    itemName = describeItem(currentItem);
                }
                if (itemName.length() == 0)
                {
                    itemName = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemName);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position and playback state are saved before the list is re-expanded,
                // so refreshPlaylistView can scroll back afterwards.
                savePlaybackState();
                expandPlaylist();
                String name = getAnalyticsEventName();
                String detail = getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;

        }

        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the system settings screen. If writing settings is now allowed,
        // the stored request continues into the storage-permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // This gets called after onCreate
    @Override
    protected void onStart()
    {
        super.onStart();

        // Bind to the service (starting it if it isn't running already)
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a repeated onStart does not bind twice while a bind is still
        // pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intentStart = new Intent("com.mivorio.dev601399.app628826.audio.action.START", null, this, AudioService.class);
            intentStart.putExtra("com.mivorio.dev601399.app628826.extra.PLAYER_TYPE", 0);
            this.bindService(intentStart, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; its connection starts the cache sync.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when its field is null; onStop unregisters it
        // and sets the field to null, so each start and stop pair registers it once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev601399.app628826.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev601399.app628826.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev601399.app628826.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev601399.app628826.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev601399.app628826.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet here; onServiceConnected calls setupSeekBar
        // again once it is.
        setupSeekBar();
    }

    /**
     * Only expandable lists react to a restart: the ad is refreshed, then the manager's stored
     * status decides. EXPANDED re-expands from resources, and SAVED reloads the file with a
     * maximum age of 86,400,000 ms, the same one day used in onCreate.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio358384_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    // This gets called after onResume
    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list scroll row, playback state and current track each time the activity
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The item of an unfinished fetch is saved, so onCreate can tell a fetch was interrupted
        // and load the list with a maximum age of 0.
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh and list flags are saved, so a recreated activity can rebuild the menu and
        // spinner without asking the manager again.
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, so a
        // second request is not started over a running one.
        if (playlistExpandable && !Audio358384_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // cancel(true) sets the cancelled flag that CacheSyncTask checks between items, and stops
        // its result from redrawing the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending; both flags are cleared, so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling trackTitleView makes the next setupSeekBar take the title from the service
        // again, and nulling seekBar ends the progress poll's repost chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // A paused player's blink starts again when the service connects on the next start.
        blinkHandler.stop();
    }

    /**
     * Cancels an unfinished metadata fetch and drops the item and service references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout once the delayed ad load is signalled.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request codes 1, 2 and 3 match the sound types from requestRingtonePermission. An empty
     * result array, as when the request is interrupted, sets nothing. The pending request is
     * cleared in every case, so the track index is used at most once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        switch (requestCode)
        {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio358384_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String type = "Audio";

        return type;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared checker for the "material" key.
        if (sharedHelper.isReachable(this, "material"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * One checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker sharedHelper = new MivorioActivity.ReachabilityChecker();
    private static boolean enabled = true;

    /**
     * On API 23 (M) and later the system reports whether this app may change system settings;
     * earlier versions have no such permission, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean value;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            value = Settings.System.canWrite(this);
        }
        else
        {
            value = true;
        }

        return value;
    }

    /**
     * Reports true unless the telephony service says the device has no phone type; a missing
     * TelephonyManager also gives true.
     */
    private boolean hasPhoneService()
    {
        boolean phoneService = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                phoneService = false;
            }
        }

        return phoneService;
    }

    /**
     * Names the three RingtoneManager types for toasts and throws for any other value; the callers
     * in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringResourceId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringResourceId);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text can be restored
     * later or compared against the no-track message.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Publishes a fresh playlist built from the path, modes and class-name id (without
     * fromResources) as the manager's current playlist, then asks the manager to expand the
     * resource arrays into it and save the result to the JSON file. The answer comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, which stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358384_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio358384/playlist_628826_601399_358384";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio358384_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358384_track_files);
        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358384_track_titles);
        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358384_track_descriptions);
        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358384_track_types);
        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358384_playlist.json");
        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. When a service is bound, it plays a requested track: the
     * autoPlayTrack row, or row 0 when pendingAutoPlay is set.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358384));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            boolean sameTracks;
            // autoPlayTrack is cleared whether or not it played, so the intent's request is used
            // at most once.
            if (autoPlayTrack >= 0)
            {
                sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean isPaused = audioService.isPaused();
                // && binds tighter than ||, so this reads isStopped || (isPaused &&
                // !sameTracks). It plays when the service is stopped, or when it is paused
                // on a different playlist.
                if (isStopped || isPaused && !sameTracks)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean isPaused = audioService.isPaused();
                if (isStopped || isPaused && !sameTracks)
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing to autoplay it returns before pendingAutoPlay is cleared; the flag
                // is already false on this path.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Marks the row as current, then asks the service to play it; nothing happens without the
     * adapter item or a service. The service gets this list and the row index, and autoplay is
     * turned off.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);
                Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intentPlay.putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", position);
                startService(intentPlay);
                // The title view is dropped so the next setupSeekBar refills the title from the
                // service.
                trackTitleView = null;
                // An unbound service is bound again with the play intent; otherwise the seek bar
                // is refreshed for the new track at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intentPlay, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    setupSeekBar();
                }
            }
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file, separate from the
     * activity-private preferences that savePlaybackState uses.
     */
    private SharedPreferences getAudioActivityPreferences()
    {
        return getSharedPreferences("com.mivorio.dev601399.app628826.AudioActivity", MODE_PRIVATE);
    }

    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Preferences are read first with SEQUENTIAL as the default, so the mode is never null when a
     * preferences object is returned. The list, then the service, then SEQUENTIAL are consulted
     * only without preferences. A stored name that is not a ShuffleMode constant makes
     * Enum.valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioActivityPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default; a stored name that is not a
     * RepeatMode constant makes Enum.valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioActivityPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String name = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the list's playback state name and current index, in this activity's private preferences;
     * refreshPlaylistView scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * The manager reads the playlist from its static current playlist, so it is set before the
     * SAVE request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.action.SAVE", null,
                this, Audio358384_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", "Audio358384_playlist.json");
        Audio358384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both the service and the list exist and the service holds the same playlist;
     * it says which list is loaded, not whether anything is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThisPlaylist = false;

        if (audioService != null && playlist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            isThisPlaylist = playlist.isSamePlaylist(playingPlaylist);
        }

        return isThisPlaylist;
    }

    // Create the Service connection
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Stores the service, refreshes the seek bar and restarts the blink for a paused player.
        // It then reconciles lists: an empty service receives this list; a service holding the
        // same playlist lends its own list object to this screen and the adapter, so both share
        // one current index and state; a service playing a different list keeps it. A pending
        // autoplay runs last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

            serviceBound = true;

            setupSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio358384.this.blinkHandler != null)
                {
                    Audio358384.this.blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                else
                {
                    boolean sameTracks = playlist.isSamePlaylist(activePlaylist);
                    if (sameTracks)
                    {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes priority over pendingAutoPlay; both are cleared once used.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are recolored for the stored modes, since applyThemeColors in
            // onCreate left them both in the inactive tint.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Create the Service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Stores the cache service, sets the active cache file, merges this screen's backup cache
        // file into it, and then starts a sync so the rows reflect the merged data.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            cacheServiceBound = true;

            final String activeFile = "audio_cache.dat";
            audioCacheService.setActiveFile(activeFile);

            final String backupFile = "Audio358384_cache.dat";
            audioCacheService.mergeCache(backupFile);

            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Syncs the list with the cache while the cache service is bound: on connection and whenever
     * a list arrives.
     */
    private void startCacheSyncTask()
    {
        if (cacheServiceBound)
        {
            // The activity is assigned before execute because doInBackground reads everything
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio358384.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and no spinner is
     * left pending. Without it, refreshAnimating is set to true so onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation()
    {
        boolean wantProgress = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            wantProgress = false;
        }
        refreshAnimating = wantProgress;
    }

    /**
     * Restores the normal refresh icon when the item exists and clears any pending spinner either
     * way.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Enables the seek bar only while the service holds this screen's playlist. With an active
     * track it sets the maximum to the duration, shows the position and total time, takes the
     * title from the service when no title view is cached, and starts the one-second poll while
     * playing; a position or duration of -1 shows 0:00.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean enabled = false;
            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    enabled = true;
                    if (audioService.hasActiveTrack())
                    {
                        seekBar.setMax(audioService.getDuration());
                        if (trackTitleView == null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int position = audioService.getPosition();
                        String timeStamp;
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            timeStamp = TimeFormat.format(position);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            timeStamp = "0:00";
                        }
                        setCurrentTimeText(timeStamp);
                        int duration = audioService.getDuration();
                        timeStamp = duration != -1 ? TimeFormat.format(duration) : "0:00";
                        setTotalTimeText(timeStamp);
                        if (audioService.isPlaying())
                        {
                            // The first poll runs after 1000 ms; progressRunnable then reposts
                            // itself while the service plays.
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only drags by the user seek; setProgress calls from the poll and
                            // from broadcasts report fromUser false and are ignored. A drag while
                            // another list plays still updates the time text without seeking.
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
            seekBar.setEnabled(enabled);
        }
    }

    /**
     * Copies the service position into the bar and time text, then reposts itself every 1000 ms
     * while the service is playing. The chain ends when playback stops or seekBar is null. A
     * position of -1 is given to the bar, which ProgressBar clamps to its minimum, and the text
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs in the background to reconcile each playlist item's cache record with the files on disk
     * and with what the player is doing. onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSyncTask before execute; every field access goes through it.
         */
        Audio358384 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The cache and download policies are read once per run and apply to every item.
                boolean cacheIsAllowed = NetworkPolicy.isCacheAllowed();
                boolean downloadIsAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, the empty item is used so no row counts
                    // as the player's current track.
                    AudioItem playerItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks cancellation between items, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        boolean needsUpdate;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.url;
                        boolean isMatchingItem = item.isSameTrack(playerItem);
                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem data = activity.audioCacheService.getItem(key);
                            // An item marked downloaded keeps the mark only if caching is allowed
                            // and its cached file exists. For example, with caching disallowed the
                            // mark is cleared even though the file is still on disk.
                            if (data.downloaded)
                            {
                                boolean hasCachedFile = false;
                                if (cacheIsAllowed && activity.audioCacheService != null)
                                {
                                    if (data.uri != null && data.uri.length() > 0)
                                    {
                                        String cacheFile = activity.audioCacheService.getFilePath(data.uri);
                                        File file = new File(cacheFile);
                                        if (file.exists())
                                        {
                                            hasCachedFile = true;
                                        }
                                    }
                                }
                                if (!hasCachedFile)
                                {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    updated = true;
                                }
                            }
                            else if (data.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasCachedFile = false;
                                if (cacheIsAllowed && activity.audioCacheService != null)
                                {
                                    if (data.uri != null && data.uri.length() > 0)
                                    {
                                        String cacheFile = activity.audioCacheService.getFilePath(data.uri);
                                        File file = new File(cacheFile);
                                        if (file.exists())
                                        {
                                            hasCachedFile = true;
                                        }
                                    }
                                }
                                if (hasCachedFile)
                                {
                                    activity.audioCacheService.setDownloaded(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = data.state;
                            // Queued items start downloading when downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if (downloadIsAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable())
                                {
                                    if (!item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A row left in PLAYING or STREAMING that is not the player's
                                // current track in this list is moved to STOPPED.
                                needsUpdate = !isThisPlaylist || !isMatchingItem;
                                if (needsUpdate)
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The player's current row is set to STREAMING, PLAYING or PAUSED from the
                        // service state, even if it had no cache record; a stopped player leaves
                        // the row's state as it was.
                        needsUpdate = isThisPlaylist;
                        needsUpdate = needsUpdate && isMatchingItem;
                        if (needsUpdate)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback states and
                    // queued downloads are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.url;
                        if (activity.audioCacheService.hasItem(key))
                        {
                            CacheItem data = activity.audioCacheService.getItem(key);
                            if (data.downloaded)
                            {
                                boolean hasCachedFile = false;
                                if (cacheIsAllowed && activity.audioCacheService != null)
                                {
                                    if (data.uri != null && data.uri.length() > 0)
                                    {
                                        String cacheFile = activity.audioCacheService.getFilePath(data.uri);
                                        File file = new File(cacheFile);
                                        if (file.exists())
                                        {
                                            hasCachedFile = true;
                                        }
                                    }
                                }
                                if (!hasCachedFile)
                                {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    updated = true;
                                }
                            }
                            else if (data.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasCachedFile = false;
                                if (cacheIsAllowed && activity.audioCacheService != null)
                                {
                                    if (data.uri != null && data.uri.length() > 0)
                                    {
                                        String cacheFile = activity.audioCacheService.getFilePath(data.uri);
                                        File file = new File(cacheFile);
                                        if (file.exists())
                                        {
                                            hasCachedFile = true;
                                        }
                                    }
                                }
                                if (hasCachedFile)
                                {
                                    activity.audioCacheService.setDownloaded(key, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result tells onPostExecute whether any record changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the list is redrawn only when the task was not cancelled
            // and at least one record changed.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
