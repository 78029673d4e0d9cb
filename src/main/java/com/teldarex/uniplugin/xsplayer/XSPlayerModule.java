/*
 * Bridges script calls to an audio playback service and sends playback events back to script
 * listeners. Control methods such as playAudio and seekTo put their arguments in an Intent with an
 * action string, start XSPlayerService with it, and log and swallow any exception; the getters
 * read XSPlayerManager directly. Registration methods store UniJSCallback objects in seven
 * per-event lists. The broadcast receiver finds the module through the static instance and calls
 * the matching event method, which invokes each stored callback. The instance stays null until
 * playAudio, onProgressUpdate, onPlay, onPause or onCompletion runs, so the receiver drops any
 * event that arrives earlier.
 */
package com.teldarex.uniplugin.xsplayer;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class XSPlayerModule extends UniModule {

	private static final String TAG = "XSPlayerModule";

	/**
	 * Progress listeners, newest first. Like the other callback lists, it holds at most five
	 * entries and no duplicates, but only the registration methods enforce this.
	 */
	private List<JSCallback> timeUpdateCallbacks = new ArrayList<>();


	/**
	 * Returns whichever module last assigned the static instance, or null if none has; the
	 * broadcast receiver relies on this to find its target.
	 */
	public static XSPlayerModule getInstance() {
		return instance;
	}

	private List<JSCallback> playCallbacks = new ArrayList<>();
	private List<JSCallback> pauseCallbacks = new ArrayList<>();

	private List<JSCallback> prevCallbacks = new ArrayList<>();

	private List<JSCallback> nextCallbacks = new ArrayList<>();

	private List<JSCallback> completionCallbacks = new ArrayList<>();
	private List<JSCallback> errorCallbacks = new ArrayList<>();

	/**
	 * Shared by all module objects; each assignment replaces the previous one, so events reach
	 * only the lists of the module that assigned it last.
	 */
	private static XSPlayerModule instance;

	/**
	 * Converts milliseconds to fractional seconds, so 65500 and 180000 become 65.5 and 180.0, and
	 * sends one object to every progress listener; invokeAndKeepAlive lets the same callback fire
	 * again on the next update.
	 */
	public void onTimeUpdate(int currentPosition, int duration) {
		double currentTime = currentPosition / 1000.0;
		double dur = duration / 1000.0;
		JSONObject res = new JSONObject();
		res.put("currentTime", currentTime);
		res.put("duration", dur);
		for (JSCallback callback : timeUpdateCallbacks) {
			callback.invokeAndKeepAlive(res);
		}
	}

	/**
	 * Sends a new empty object to each play listener; the pause, previous, next and completion
	 * events follow the same pattern with their own lists.
	 */
	public void onPlay() {
		for (JSCallback callback : playCallbacks) {
			callback.invokeAndKeepAlive(new JSONObject());
		}
	}

	public void onPause() {
		for (JSCallback callback : pauseCallbacks) {
			callback.invokeAndKeepAlive(new JSONObject());
		}
	}

	public void onPrev() {
		for (JSCallback callback : prevCallbacks) {
			callback.invokeAndKeepAlive(new JSONObject());
		}
	}

	public void onNext() {
		for (JSCallback callback : nextCallbacks) {
			callback.invokeAndKeepAlive(new JSONObject());
		}
	}

	public void onCompletion() {
		instance = this;
		for (JSCallback callback : completionCallbacks) {
			callback.invokeAndKeepAlive(new JSONObject());
		}
	}

	/**
	 * Every error listener receives the same object, with the message under errMsg.
	 */
	public void onError(String errMsg) {
		JSONObject res = new JSONObject();
		res.put("errMsg", errMsg);
		for (JSCallback callback : errorCallbacks) {
			callback.invokeAndKeepAlive(res);
		}
	}

	// 音频控制方法
	@UniJSMethod(uiThread = false)
	public void playAudio() {
		Log.d(TAG, "playAudio");
		// Claiming the static instance here lets later playback broadcasts reach this module even
		// if no listener was registered.
		instance = this;
		try {
			// The service is driven by action strings rather than method calls; the control
			// methods below use the same Intent pattern and differ only in the action and extras.
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("PLAY");
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "播放失败", e);
		}
	}

	@UniJSMethod(uiThread = false)
	public void pauseAudio() {
		Log.d(TAG, "pauseAudio");
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("PAUSE");
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "暂停失败", e);
		}
	}

	@UniJSMethod(uiThread = true)
	public void stopAudio(UniJSCallback callback) {
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("STOP");
			mUniSDKInstance.getContext().startService(intent);
			// The callback gets a text message and is invoked as soon as startService returns
			// without throwing.
			callback.invoke("停止播放");
		} catch (Exception e) {
			Log.e(TAG, "停止失败", e);
			callback.invoke("停止失败");
		}
	}

	@UniJSMethod(uiThread = false)
	public void seekTo(int time) {
		try {
			Log.e(TAG, "seekTo-->" + time);
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SEEK");
			// The time value is sent unchanged under the time extra; no unit conversion happens
			// here.
			intent.putExtra("time", time);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "跳转失败", e);
		}
	}

	@UniJSMethod(uiThread = false)
	public void setAudioSource(String url) {
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SET_SOURCE");
			intent.putExtra("url", url);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "设置音频源失败", e);
		}
	}

	@UniJSMethod(uiThread = false)
	public void setTitle(String title) {
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SET_TITLE");
			intent.putExtra("title", title);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "设置标题失败", e);
		}
	}

	@UniJSMethod(uiThread = false)
	public void setArtist(String artist) {
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SET_ARTIST");
			intent.putExtra("artist", artist);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "设置艺术家失败", e);
		}
	}

	@UniJSMethod(uiThread = false)
	public void setCoverImage(String url) {
		try {
			Log.d(TAG, "coverImage:" + url);
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SET_COVER");
			intent.putExtra("url", url);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "设置封面失败", e);
		}

	}

	@UniJSMethod(uiThread = false)
	public void setPlaybackRate(float rate) {
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SET_PLAYBACK_RATE");
			intent.putExtra("rate", rate);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "设置播放速度失败", e);
		}
	}

	@UniJSMethod(uiThread = false)
	public void setLoopMode(int mode) {
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SET_LOOP_MODE");
			intent.putExtra("mode", mode);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "设置循环模式失败", e);
		}
	}

	@UniJSMethod(uiThread = false)
	public int getLoopMode() {
		try {
			// Falls back to 0 if the manager call throws.
			return XSPlayerManager.getInstance().getLoopMode();
		} catch (Exception e) {
			Log.e(TAG, "获取循环模式失败", e);
			return 0;
		}
	}

	@UniJSMethod(uiThread = false)
	public void setPlaylist(String playlist) {
		try {
			Intent intent = new Intent(mUniSDKInstance.getContext(), XSPlayerService.class);
			intent.setAction("SET_PLAYLIST");
			intent.putExtra("playlist", playlist);
			mUniSDKInstance.getContext().startService(intent);
		} catch (Exception e) {
			Log.e(TAG, "设置播放列表失败", e);
		}

	}

	// 音频信息获取方法
	@UniJSMethod(uiThread = false)
	public int getCurrentPosition() {
		try {
			// Integer division truncates milliseconds to whole seconds, so 65500 gives 65, unlike
			// the fractional seconds in progress events; returns 0 if the call throws.
			return XSPlayerManager.getInstance().getCurrentPosition() / 1000;
		} catch (Exception e) {
			Log.e(TAG, "获取当前位置失败", e);
			return 0;
		}
	}

	@UniJSMethod(uiThread = false)
	public int getDuration() {
		try {
			// Uses the same truncating conversion, so 180999 ms reports 180.
			return XSPlayerManager.getInstance().getDuration() / 1000;
		} catch (Exception e) {
			Log.e(TAG, "获取时长失败", e);
			return 0;
		}
	}

	@UniJSMethod(uiThread = false)
	public boolean isPlaying(UniJSCallback callback) {
		try {
			// Returns the manager's playing flag directly, or false if the call throws.
			return XSPlayerManager.getInstance().isPlaying();
		} catch (Exception e) {
			Log.e(TAG, "获取播放状态失败", e);
			return false;
		}
	}

	@UniJSMethod(uiThread = true)
	public void onProgressUpdate(UniJSCallback callback) {
		instance = this;
		// Skips a callback that is already present. Otherwise it inserts the callback at the front
		// and, once the list has more than five entries, drops index 5, the oldest one. For
		// example, with five registered, a sixth becomes first and the earliest is removed.
		if (!timeUpdateCallbacks.contains(callback)) {
			timeUpdateCallbacks.add(0, callback);
			if (timeUpdateCallbacks.size() > 5) {
				timeUpdateCallbacks.remove(5);
			}
		}
	}

	@UniJSMethod(uiThread = true)
	public void onPlay(UniJSCallback callback) {
		instance = this;
		if (!playCallbacks.contains(callback)) {
			playCallbacks.add(0, callback);
			if (playCallbacks.size() > 5) {
				playCallbacks.remove(5);
			}
		}
	}

	@UniJSMethod(uiThread = true)
	public void onPause(UniJSCallback callback) {
		instance = this;
		if (!pauseCallbacks.contains(callback)) {
			pauseCallbacks.add(0, callback);
			if (pauseCallbacks.size() > 5) {
				pauseCallbacks.remove(5);
			}
		}
	}

	@UniJSMethod(uiThread = true)
	public void onPrev(UniJSCallback callback) {
		// Unlike the progress, play and pause registrations, this one does not set the static
		// instance.
		if (!prevCallbacks.contains(callback)) {
			prevCallbacks.add(0, callback);
			if (prevCallbacks.size() > 5) {
				prevCallbacks.remove(5);
			}
		}
	}

	@UniJSMethod(uiThread = true)
	public void onNext(UniJSCallback callback) {
		if (!nextCallbacks.contains(callback)) {
			nextCallbacks.add(0, callback);
			if (nextCallbacks.size() > 5) {
				nextCallbacks.remove(5);
			}
		}
	}

	@UniJSMethod(uiThread = true)
	public void onCompletion(UniJSCallback callback) {
		if (!completionCallbacks.contains(callback)) {
			completionCallbacks.add(0, callback);
			if (completionCallbacks.size() > 5) {
				completionCallbacks.remove(5);
			}
		}
	}

	@UniJSMethod(uiThread = true)
	public void onError(UniJSCallback callback) {
		if (!errorCallbacks.contains(callback)) {
			errorCallbacks.add(0, callback);
			if (errorCallbacks.size() > 5) {
				errorCallbacks.remove(5);
			}
		}
	}

	@UniJSMethod(uiThread = true)
	public void removeProgressUpdateCallback(UniJSCallback callback) {
		// Removes by object equality; a callback that is not in the list leaves the list
		// unchanged.
		timeUpdateCallbacks.remove(callback);
	}

	@UniJSMethod(uiThread = true)
	public void removePlayCallback(UniJSCallback callback) {
		playCallbacks.remove(callback);
	}

	@UniJSMethod(uiThread = true)
	public void removePauseCallback(UniJSCallback callback) {
		pauseCallbacks.remove(callback);
	}

	@UniJSMethod(uiThread = true)
	public void removeCompletionCallback(UniJSCallback callback) {
		completionCallbacks.remove(callback);
	}

	@UniJSMethod(uiThread = true)
	public void removeErrorCallback(UniJSCallback callback) {
		errorCallbacks.remove(callback);
	}

	// 清理所有回调
	public void clearAllCallbacks() {
		// Empties all seven event lists. The static instance is not reset, so broadcasts can still
		// reach this module but find no listeners.
		timeUpdateCallbacks.clear();
		playCallbacks.clear();
		pauseCallbacks.clear();
		completionCallbacks.clear();
		errorCallbacks.clear();
		nextCallbacks.clear();
		prevCallbacks.clear();
	}
}
