/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent takes the
 * track, folder and sound type from the intent; addSound opens the track, registers it with the
 * MediaStore and copies its bytes; and the returned uri becomes the default for that type. The
 * outcome goes out through LocalBroadcastManager, so only receivers inside this app hear it.
 */
package com.mivorio.dev601399.app628826;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under its playlist folder, or a remote file) into the public
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes it the default
 * sound of that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.mivorio.dev601399.app628826.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type defaults to the phone ringtone.
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and switches only after both steps succeed, so any exception, including
		// one from a null item, reports ERROR.
		String action = ERROR;
		try {
			final Uri uri = addSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		final Intent result = new Intent(action);
		// Receivers' intent filters must include CATEGORY_DEFAULT to match this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Adds the track to the MediaStore as a sound of the type, copies it into the type's public
	 * folder and returns its MediaStore uri.
	 */
	private Uri addSound(final AudioItem item, final String folder, final int type) throws IOException {
		final String directory;
		// Any type other than notification or alarm is filed under Ringtones.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		}
		final InputStream in;
		if (item.isAsset()) {
			// Asset paths are relative to the playlist folder when one is set.
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		} else {
			in = HttpFetcher.openConnection(item.url, null, null, 30000, 60000).getInputStream();
		}
		try {
			// The file name is the last path segment of the url; for example, "tones/bell.mp3"
			// gives "bell.mp3".
			final String name = new File(item.url).getName();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Exactly one of the three IS_ flags is true for the three known types; any other
			// type, filed under Ringtones, sets none.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the MediaStore creates the file in the public folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				// Before Q, the public folder is created if needed and the file's absolute path is
				// recorded in DATA; the bytes are then written straight to that file.
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null uri means no row was created; the input is still closed by the outer finally.
			if (uri == null) {
				throw new IOException("Not added to the MediaStore: " + name);
			}
			// On Q and later there is no file path, so the copy goes through the content
			// resolver's stream for the new row.
			final OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			return uri;
		} finally {
			// Closed last, both after a finished copy and after any failure from the insert
			// onward.
			in.close();
		}
	}

}
