/*
 * Tests SetRingtoneService by handing it an asset-sourced track as an alarm, then checking the
 * local broadcast it sends and the alarm default it leaves behind. setAsAlarm registers a receiver
 * for the RINGTONE_SET and ERROR actions, calls onHandleIntent synchronously, then idles the main
 * looper so the broadcast is delivered. The receiver is kept in a field so tearDown can unregister
 * it after each test.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * setUp creates this service before each test; it also serves as the Context for broadcasts
	 * and settings.
	 */
	private SetRingtoneService service;
	private BroadcastReceiver receiver;

	@Before
	public void setUp() {
		// A device's MimeTypeMap knows the placeholder's extension; Robolectric's starts empty.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		// setupService creates the service without starting it, so each test drives onHandleIntent
		// itself.
		service = Robolectric.setupService(SetRingtoneService.class);
	}

	/** LocalBroadcastManager outlives the test, so its receiver must not reach a later test class. */
	@After
	public void tearDown() {
		// Unregistering the receiver stops it from collecting broadcasts from the next test.
		LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
	}

	/** Hands the service an asset track the way the screens do; returns the actions broadcast. */
	private List<String> setAsAlarm(String assetUrl) {
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev601399.app628826.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is assigned to the field inside the call so that tearDown can reach it.
		LocalBroadcastManager.getInstance(service).registerReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(service, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_ITEM",
				new AudioItem("Wake up", "", assetUrl, AudioItem.Source.ASSET));
		intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.AUDIO_FOLDER", "audio");
		intent.putExtra("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return actions;
	}

	@Test
	public void assetTrackBecomesTheAlarmSound() {
		assertEquals(Collections.singletonList("com.mivorio.dev601399.app628826.SetRingtoneService.RINGTONE_SET"),
				setAsAlarm("track.wav"));

		// The new alarm default is read back as a media row: flagged as an alarm but not a
		// ringtone, filed under "Alarms", with a non-empty file behind it.
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
		try (Cursor cursor = service.getContentResolver().query(alarm, new String[] {
				MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(0));
			assertEquals(0, cursor.getInt(1));
			assertEquals("Alarms", cursor.getString(2));
			assertTrue(new File(cursor.getString(3)).length() > 0);
		}
	}

	@Test
	public void missingAssetEndsInError() {
		assertEquals(Collections.singletonList("com.mivorio.dev601399.app628826.SetRingtoneService.ERROR"),
				setAsAlarm("missing.wav"));
		// A failed copy must leave the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
	}
}
