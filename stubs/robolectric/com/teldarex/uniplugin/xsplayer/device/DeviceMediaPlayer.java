package com.teldarex.uniplugin.xsplayer.device;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the device's media player (a Robolectric shadow; no device runs here). A file: URL or
 * path of a readable WAV file plays for its real length; any other source fails to prepare with
 * MEDIA_ERROR_UNKNOWN, as a device reports a source it cannot play. The PlaybackParams set on the
 * player are kept and returned, as a device does, and a non-zero speed set on a prepared, paused or
 * completed player starts it, as start() does on a device.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
	private static final MediaInfo UNPLAYABLE = new MediaInfo(0, -1);

	private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1.0f);

	/** Makes ShadowMediaPlayer ask this device what a source holds (Robolectric resets it per test). */
	public static void install() {
		setMediaInfoProvider(DeviceMediaPlayer::mediaInfo);
	}

	private static MediaInfo mediaInfo(DataSource source) {
		String url = ReflectionHelpers.getField(source, "dataSource");
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(url.replaceFirst("^file:(//)?", "")))) {
			return new MediaInfo((int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()), 0);
		} catch (IOException | UnsupportedAudioFileException e) {
			return UNPLAYABLE;
		}
	}

	@Implementation
	@Override
	protected void prepareAsync() {
		super.prepareAsync();
		if (getMediaInfo() == UNPLAYABLE) {
			postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
		}
	}

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return playbackParams;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		playbackParams = params;
		if (params.getSpeed() != 0 && EnumSet.of(State.PREPARED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(getState())) {
			start();
		}
	}
}
