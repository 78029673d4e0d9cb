/*
 * Each test scripts the plug-in through an XSPlayerExample host. It then checks the lines its
 * named callbacks printed, the foreground notification, and private fields of the XSPlayerManager
 * singleton, read by reflection. Script lines pass through XSPlayerModule as JS calls, become
 * service Intents and reach the manager, so each assertion covers that whole path. Time moves only
 * on wait lines, which idle the main looper in 10 ms steps, so the number of events follows from
 * track lengths and wait lengths.
 */
package com.teldarex.uniplugin.xsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The jobs of the plug-in, driven through XSPlayerModule and XSPlayerService as the example joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class XSPlayerJobsTest {
	private static final String A = "file:example/track-a.wav"; // 2.0 s
	private static final String B = "file:example/track-b.wav"; // 1.2 s
	/**
	 * XSPlayerExample.run makes the file: URLs absolute before the JSON reaches the module, so
	 * playingUrl compares only file names.
	 */
	private static final String PLAYLIST = "setPlaylist [{\"url\":\"" + A + "\",\"title\":\"A\"},{\"url\":\"" + B + "\",\"title\":\"B\"}]";

	/**
	 * Must stay above manager. Field initializers run in textual order, and the host's constructor
	 * clears the singletons, so getInstance below builds the manager that this test's service also
	 * uses.
	 */
	private final XSPlayerExample host = new XSPlayerExample();
	private final XSPlayerManager manager = XSPlayerManager.getInstance();

	private void run(String... lines) throws Exception {
		for (String line : lines) {
			host.run(line);
		}
	}

	/**
	 * Matches in print order. Command echoes start with "> ", so they never match a callback
	 * prefix.
	 */
	private List<String> printed(String prefix) {
		return host.out.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
	}

	/** Fresco loads the cover in the background, in real time. */
	private void awaitCover() throws Exception {
		// Waits at most 200 rounds of 50 ms, about 10 s, and then returns quietly even if no large
		// icon appeared.
		for (int i = 0; i < 200 && host.notification().getLargeIcon() == null; i++) {
			run("wait 50");
		}
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(manager, "mediaPlayer");
	}

	private MediaSessionCompat session() {
		return ReflectionHelpers.getField(manager, "mediaSession");
	}

	private Object sessionImpl() {
		return ReflectionHelpers.getField(session(), "mImpl");
	}

	private String playingUrl() {
		// Drops everything up to the last slash, so the host's absolute path becomes just the file
		// name, such as track-b.wav.
		return manager.getCurrentUrl().replaceFirst(".*/", "");
	}

	@Test
	public void loadAndPlay() throws Exception {
		// With 650 ms of waiting, the expected output shows two progress reports, at 0.3 s and 0.6
		// s.
		run("onPlay p", "onProgressUpdate t", "setTitle Song", "setArtist Band", "setAudioSource " + A, "wait 650");
		assertEquals(List.of("p: {}"), printed("p: "));
		assertEquals(List.of("t: {\"currentTime\":0.3,\"duration\":2.0}", "t: {\"currentTime\":0.6,\"duration\":2.0}"), printed("t: "));
		Notification notification = host.notification();
		assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The second action is the play/pause toggle. Its title reads 暂停 while playing and 播放
		// while paused.
		assertEquals("暂停", notification.actions[1].title.toString());
		assertEquals(4, notification.actions.length);
	}

	@Test
	public void pauseAndResumeFromTheSamePosition() throws Exception {
		run("onPlay p", "onPause q", "setAudioSource " + A, "wait 500", "pauseAudio");
		// Captured after pausing. The 300 ms paused wait must not move it, and playAudio must
		// resume from here.
		int position = player().getCurrentPosition();
		assertEquals(List.of("q: {}"), printed("q: "));
		assertFalse(manager.isPlaying());
		assertEquals("播放", host.notification().actions[1].title.toString());
		run("wait 300", "playAudio");
		assertEquals(2, printed("p: ").size());
		assertTrue(player().isPlaying());
		assertEquals(position, player().getCurrentPosition());
		assertEquals("暂停", host.notification().actions[1].title.toString());
	}

	@Test
	public void stopRewindsAndLeavesTheForeground() throws Exception {
		run("onPause q", "setAudioSource " + A, "wait 700", "stopAudio s");
		assertEquals(List.of("s: 停止播放"), printed("s: "));
		assertEquals(List.of("q: {}"), printed("q: "));
		assertEquals(0, manager.getCurrentPosition());
		assertFalse(manager.isPlaying());
		assertNull(host.notification());
	}

	@Test
	public void seekMovesThePlayerAndReportsIt() throws Exception {
		// The 100 ms wait is shorter than the 0.3 s report interval, so the only progress line
		// comes from the seek itself, at 1.0 s.
		run("onProgressUpdate t", "setAudioSource " + A, "wait 100", "seekTo 1");
		assertEquals(List.of("t: {\"currentTime\":1.0,\"duration\":2.0}"), printed("t: "));
		// seekTo takes seconds, and the service multiplies by 1000.
		assertEquals(1000, player().getCurrentPosition());
	}

	@Test
	public void trackInfoAndRoundedCoverReachNotificationAndSession() throws Exception {
		// Paused, so awaitCover's waits of up to 10 s cannot run the 2 s track to its end.
		run("setTitle Song", "setArtist Band", "setCoverImage file:example/cover.png", "setAudioSource " + A, "pauseAudio");
		awaitCover();
		assertNotNull(host.notification().getLargeIcon());
		// The 160x120 cover is cropped to a square with transparent rounded corners.
		Bitmap cover = host.cover();
		assertEquals(120, cover.getWidth());
		assertEquals(120, cover.getHeight());
		// The corner pixel falls outside the rounded corner, so it is transparent. The centre of
		// the 120-pixel square, at 60,60, keeps the cover's colour.
		assertEquals(0, Color.alpha(cover.getPixel(0, 0)));
		assertEquals(Color.rgb(0, 150, 136), cover.getPixel(60, 60));
		MediaMetadataCompat metadata = ReflectionHelpers.getField(sessionImpl(), "mMetadata");
		assertEquals("Song", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals("Band", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		assertEquals(120, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());
	}

	@Test
	public void playbackRateReachesPlayerAndSession() throws Exception {
		run("setAudioSource " + A, "setPlaybackRate 1.5");
		assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0f);
		PlaybackStateCompat state = ReflectionHelpers.callInstanceMethod(sessionImpl(), "getPlaybackState");
		assertEquals(1.5f, state.getPlaybackSpeed(), 0f);
		// A paused player keeps the new speed and stays paused.
		run("pauseAudio", "setPlaybackRate 1.25");
		assertFalse(player().isPlaying());
		assertEquals(1.25f, player().getPlaybackParams().getSpeed(), 0f);
	}

	@Test
	public void singleLoopRepeatsTheTrack() throws Exception {
		// Track B lasts 1.2 s, so 1300 ms passes its end once. The two play reports are the first
		// start and the repeat, and no completion fires.
		run("onPlay p", "onCompletion e", "setLoopMode 1", "setAudioSource " + B, "wait 1300");
		assertEquals(2, printed("p: ").size());
		assertTrue(printed("e: ").isEmpty());
		assertTrue(player().isPlaying());
	}

	@Test
	public void listLoopGoesToTheNextItem() throws Exception {
		// 2100 ms passes the 2.0 s end of A, so the list loop moves to B and reports it once
		// through onNext.
		run("onPlay p", "onNext n", PLAYLIST, "setAudioSource " + A, "wait 2100");
		assertEquals("track-b.wav", playingUrl());
		assertEquals(List.of("n: {}"), printed("n: "));
		assertTrue(player().isPlaying());
	}

	@Test
	public void noLoopOrAnEmptyListEndsWithCompletion() throws Exception {
		run("onPlay p", "onCompletion e", "setLoopMode 0", "setAudioSource " + B, "wait 1300");
		assertEquals(List.of("e: {}"), printed("e: "));
		// In mode 2 an empty list has no next item, so this second run of B also ends in a
		// completion, making two.
		run("setLoopMode 2", "setPlaylist []", "playAudio", "wait 1300");
		assertEquals(2, printed("e: ").size());
		assertFalse(manager.isPlaying());
	}

	@Test
	public void loopModesOutsideTheRangeAreIgnored() throws Exception {
		// 3 and -1 are both rejected, which leaves the 1 that was set first.
		run("setLoopMode 1", "setLoopMode 3", "setLoopMode -1", "getLoopMode");
		assertEquals(List.of("getLoopMode -> 1"), printed("getLoopMode"));
	}

	@Test
	public void nextAndPreviousWrapAroundAndPlay() throws Exception {
		// Next from A gives B. The next press wraps from the last item back to A, and previous
		// from A wraps to B.
		run("onPlay p", "onNext n", "onPrev v", PLAYLIST, "setAudioSource " + A, "press 下一曲");
		assertEquals("track-b.wav", playingUrl());
		run("press 下一曲");
		assertEquals("track-a.wav", playingUrl());
		run("press 上一曲");
		assertEquals("track-b.wav", playingUrl());
		run("wait 100");
		assertTrue(player().isPlaying());
		assertEquals(2, printed("n: ").size());
		assertEquals(1, printed("v: ").size());
	}

	@Test
	public void withAnAppTaskAliveOnlyTheEventFires() throws Exception {
		ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setAppTasks(List.of(ShadowAppTask.newInstance()));
		run("onPlay p", "onNext n", "onPrev v", PLAYLIST, "setAudioSource " + A, "press 下一曲", "press 上一曲");
		assertEquals("track-a.wav", playingUrl());
		assertEquals(1, printed("n: ").size());
		assertEquals(1, printed("v: ").size());
	}

	@Test
	public void setPlaylistFindsTheCurrentUrl() throws Exception {
		// B was set before the list arrived. setPlaylist finds B at index 1, so previous moves to
		// A at index 0.
		run("setAudioSource " + B, PLAYLIST, "press 上一曲");
		assertEquals("track-a.wav", playingUrl());
	}

	@Test
	public void statusInWholeSeconds() throws Exception {
		// After 1.3 s of a 2.0 s track, the JS status methods report 1 and 2, because they give
		// whole seconds and drop the fraction.
		run("setAudioSource " + A, "wait 1300", "getCurrentPosition", "getDuration", "isPlaying");
		assertEquals(List.of("getCurrentPosition -> 1"), printed("getCurrentPosition"));
		assertEquals(List.of("getDuration -> 2"), printed("getDuration"));
		assertEquals(List.of("isPlaying -> true"), printed("isPlaying"));
	}

	@Test
	public void callbacksKeepFiveNewestFirstWithoutDuplicates() throws Exception {
		// Six adds keep the five newest, so c1 drops out. Adding c6 again changes nothing, and
		// removing c5 leaves c6, c4, c3, c2, which are invoked newest first.
		run("onPlay c1", "onPlay c2", "onPlay c3", "onPlay c4", "onPlay c5", "onPlay c6", "onPlay c6", "removePlayCallback c5",
			"setAudioSource " + A);
		assertEquals(List.of("c6: {}", "c4: {}", "c3: {}", "c2: {}"), printed("c"));
	}

	@Test
	public void notificationButtonsReachTheSession() throws Exception {
		run("onPause q", "setAudioSource " + A, "press 暂停");
		assertFalse(player().isPlaying());
		assertEquals(List.of("q: {}"), printed("q: "));
		run("wait 100", "press 播放");
		assertTrue(player().isPlaying());
		run("press 停止");
		assertNull(host.notification());
		assertEquals(0, manager.getCurrentPosition());
	}

	@Test
	public void anUnplayableSourceReachesOnError() throws Exception {
		run("onPlay p", "onError e", "setAudioSource file:example/missing.wav");
		// Code 1 is MEDIA_ERROR_UNKNOWN, which the device player stub reports for a source it
		// cannot read.
		assertEquals(List.of("e: {\"errMsg\":\"播放错误: 1\"}"), printed("e: "));
		assertNull(host.notification());
	}

	@Test
	public void destroyingTheServiceReleasesEverything() throws Exception {
		// The pause and resume, together with the loaded cover, leave the manager holding a
		// player, an active session, a cached image and audio focus for release to give up.
		run("setCoverImage file:example/cover.png", "setAudioSource " + A, "wait 300", "pauseAudio", "playAudio");
		awaitCover();
		MediaSessionCompat session = session();
		host.finish();
		assertNull(player());
		assertFalse(session.isActive());
		assertTrue(((Map<?, ?>) ReflectionHelpers.getField(manager, "imageCache")).isEmpty());
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
	}
}
