package com.teldarex.uniplugin.xsplayer.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's media-session service, with SystemMediaController (Robolectric shadows; the
 * system service does not run here): keeps each session by its token, so that a controller's media
 * button reaches the session's callback as the system routes it.
 */
@Implements(MediaSession.class)
public class SystemMediaSession extends ShadowMediaSession {
	private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();

	@RealObject
	private MediaSession session;

	@Implementation
	protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
		reflector(SessionReflector.class, session).__constructor__(context, tag, sessionInfo);
		sessions.put(session.getSessionToken(), session);
	}

	static MediaSession forToken(MediaSession.Token token) {
		return sessions.get(token);
	}

	@ForType(MediaSession.class)
	interface SessionReflector {
		@Direct
		void __constructor__(Context context, String tag, Bundle sessionInfo);
	}

	@Resetter
	public static void reset() {
		ShadowMediaSession.reset();
		sessions.clear();
	}
}
