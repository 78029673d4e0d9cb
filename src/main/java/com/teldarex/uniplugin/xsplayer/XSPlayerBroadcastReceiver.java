/*
 * Routes playback broadcasts to the current XSPlayerModule: each known action string calls the
 * matching event method, and progress and error data are read from intent extras. Broadcasts with
 * no action or an unknown action are ignored, as are any that arrive before a module has set the
 * static instance.
 */
package com.teldarex.uniplugin.xsplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class XSPlayerBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "broadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		XSPlayerModule module = XSPlayerModule.getInstance();
		if (module == null) {
			Log.e(TAG, "XSPlayerModule instance is null");
			return;
		}

		switch (action) {
			case "com.uniplugin.xsplayer.TIME_UPDATE":
				// Missing position or duration extras default to 0.
				module.onTimeUpdate(
					intent.getIntExtra("currentPosition", 0),
					intent.getIntExtra("duration", 0)
				);
				break;
			case "com.uniplugin.xsplayer.PLAY":
				module.onPlay();
				break;
			case "com.uniplugin.xsplayer.PAUSE":
				module.onPause();
				break;
			case "com.uniplugin.xsplayer.PREVIOUS":
				module.onPrev();
				break;
			case "com.uniplugin.xsplayer.NEXT":
				module.onNext();
				break;
			case "com.uniplugin.xsplayer.ENDED":
				module.onCompletion();
				break;
			case "com.uniplugin.xsplayer.ERROR":
				module.onError(intent.getStringExtra("error"));
				break;
		}
	}
}
