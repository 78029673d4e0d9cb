/*
 * Android routes a controller's media button through the system session service, but this stub
 * hands it straight to the session registered for the controller's token.
 */
package com.teldarex.uniplugin.xsplayer.device;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's media-session service, with SystemMediaSession (Robolectric shadows): hands a
 * controller's media button to its session, through the session's own dispatch, as the system does.
 */
@Implements(MediaController.class)
public class SystemMediaController extends ShadowMediaController {
	@RealObject
	private MediaController controller;

	@Implementation
	protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
		MediaSession session = SystemMediaSession.forToken(controller.getSessionToken());
		if (session == null) {
			return false;
		}
		MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
			RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
		ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
			ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
			ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)));
		return true;
	}
}
