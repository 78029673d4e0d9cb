/*
 * Turns each Intent that XSPlayerModule starts into one call on the XSPlayerManager singleton,
 * which this service initialises on create and releases on destroy. Extras carry the arguments,
 * and a playlist arrives as JSON text that is parsed here into MediaItems.
 */
package com.teldarex.uniplugin.xsplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands XSPlayerModule sends as Intents, each on the XSPlayerManager method of the same
 * name. Media buttons arrive from MediaButtonReceiver as ACTION_MEDIA_BUTTON.
 */
public class XSPlayerService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		// Commands depend on this init, and Android always runs onCreate before the first
		// onStartCommand.
		XSPlayerManager.getInstance().init(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		XSPlayerManager manager = XSPlayerManager.getInstance();
		// A string switch needs a non-null action, and an unknown action does nothing.
		switch (intent.getAction()) {
			case "PLAY":
				manager.play();
				break;
			case "PAUSE":
				manager.pause();
				break;
			case "STOP":
				manager.stop();
				break;
			case "SEEK":
				// JS gives seconds, the manager works in milliseconds.
				manager.seekTo(intent.getIntExtra("time", 0) * 1000);
				break;
			case "SET_SOURCE":
				manager.setSource(intent.getStringExtra("url"));
				break;
			case "SET_TITLE":
				manager.setTitle(intent.getStringExtra("title"));
				break;
			case "SET_ARTIST":
				manager.setArtist(intent.getStringExtra("artist"));
				break;
			case "SET_COVER":
				manager.setCover(intent.getStringExtra("url"));
				break;
			case "SET_PLAYBACK_RATE":
				// A missing extra gives 1.0, which is normal speed. A missing mode gives -1, which
				// XSPlayerJobsTest shows leaves the loop mode unchanged.
				manager.setPlaybackRate(intent.getFloatExtra("rate", 1.0f));
				break;
			case "SET_LOOP_MODE":
				manager.setLoopMode(intent.getIntExtra("mode", -1));
				break;
			case "SET_PLAYLIST":
				manager.setPlaylist(parsePlaylist(intent.getStringExtra("playlist")));
				break;
			case Intent.ACTION_MEDIA_BUTTON:
				manager.handleIntent(intent);
				break;
		}
		// If the process is killed, Android does not restart the service with a null Intent, which
		// the switch above could not take.
		return START_NOT_STICKY;
	}

	/**
	 * Reads a JSON array of {url, title, artist, coverUrl} objects.
	 */
	private static List<XSPlayerManager.MediaItem> parsePlaylist(String json) {
		List<XSPlayerManager.MediaItem> items = new ArrayList<>();
		JSONArray array = JSON.parseArray(json);
		// A null parse result gives an empty list, and a missing key gives a null field.
		for (int i = 0; array != null && i < array.size(); i++) {
			JSONObject item = array.getJSONObject(i);
			items.add(new XSPlayerManager.MediaItem(item.getString("url"), item.getString("title"),
				item.getString("artist"), item.getString("coverUrl")));
		}
		return items;
	}

	@Override
	public void onDestroy() {
		// Frees the manager's player, session, image cache and audio focus, as XSPlayerJobsTest
		// checks.
		XSPlayerManager.getInstance().release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
