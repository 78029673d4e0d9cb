package com.teldarex.uniplugin.xsplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.teldarex.uniplugin.xsplayer.device.DeviceMediaPlayer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The example: plays the uni-app runtime's part, and Android's, under Robolectric. Each line of the
 * script named by -Dscript is one JS call on XSPlayerModule: a method name and its argument (a callback
 * argument is a name); or "wait MS", "notification", "press WORD". See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class XSPlayerExample {
	private final Application app = RuntimeEnvironment.getApplication();
	private final XSPlayerModule module = new XSPlayerModule();
	private final Map<String, UniJSCallback> callbacks = new HashMap<>();
	private ServiceController<XSPlayerService> service;
	private int startId;
	/** Every line the example printed. */
	public final List<String> out = new ArrayList<>();

	public XSPlayerExample() {
		// A new app process holds no manager or module from an earlier one.
		ReflectionHelpers.setStaticField(XSPlayerManager.class, "instance", null);
		ReflectionHelpers.setStaticField(XSPlayerModule.class, "instance", null);
		ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(app)
			.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
			.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
		config.experiment().setNativeCodeDisabled(true);
		Fresco.initialize(app, config.build(), null, false);
		DeviceMediaPlayer.install();
		module.mUniSDKInstance = new UniSDKInstance(app);
	}

	@Test
	public void runScript() throws Exception {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			run(line);
		}
		finish();
	}

	/** Runs one script line. */
	public void run(String line) throws Exception {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		String[] parts = line.split("\\s+", 2);
		// Like the runtime, relative file: paths resolve against the app's folder, here the current one.
		String arg = parts.length < 2 ? null
			: parts[1].replaceAll("file:(?!/)", Matcher.quoteReplacement("file://" + new File("").getAbsolutePath() + "/"));
		print("> " + line);
		switch (parts[0]) {
			case "wait":
				for (int ms = Integer.parseInt(arg); ms > 0; ms -= 10) {
					deliver();
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 10)));
					Thread.sleep(10);
				}
				break;
			case "notification":
				printNotification();
				break;
			case "press":
				press(arg);
				break;
			default:
				call(parts[0], arg);
		}
		deliver();
	}

	private void call(String name, String arg) throws Exception {
		for (Method method : XSPlayerModule.class.getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
				Object[] args = new Object[method.getParameterCount()];
				if (args.length > 0) {
					Class<?> type = method.getParameterTypes()[0];
					args[0] = type == int.class ? Integer.valueOf(arg)
						: type == float.class ? Float.valueOf(arg)
						: type == UniJSCallback.class ? callback(arg) : arg;
				}
				try {
					Object result = method.invoke(module, args);
					if (method.getReturnType() != void.class) {
						print(name + " -> " + result);
					}
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
				return;
			}
		}
		throw new IllegalArgumentException("no JS method " + name);
	}

	/** One callback per name, printing what it gets. */
	private UniJSCallback callback(String name) {
		return name == null ? null : callbacks.computeIfAbsent(name, n -> new UniJSCallback() {
			@Override
			public void invoke(Object data) {
				print(n + ": " + data);
			}

			@Override
			public void invokeAndKeepAlive(Object data) {
				print(n + ": " + data);
			}
		});
	}

	/** Runs what is due on the main thread, and hands each started service Intent to the service. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) {
				service = Robolectric.buildService(XSPlayerService.class).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The notification the service keeps in the foreground, or null. */
	public Notification notification() {
		return service == null || shadowOf(service.get()).isForegroundStopped() ? null
			: shadowOf(service.get()).getLastForegroundNotification();
	}

	/** The cover that the notification's layout shows, as the system UI draws it, or null. */
	public Bitmap cover() {
		ImageView view = notification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_cover);
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** The buttons of the foreground notification. */
	private Notification.Action[] actions() {
		Notification notification = notification();
		return notification == null || notification.actions == null ? new Notification.Action[0] : notification.actions;
	}

	private void printNotification() {
		Notification notification = notification();
		if (notification == null) {
			print("notification: none");
			return;
		}
		List<CharSequence> actions = new ArrayList<>();
		for (Notification.Action action : actions()) {
			actions.add(action.title);
		}
		Drawable largeIcon = notification.getLargeIcon() == null ? null : notification.getLargeIcon().loadDrawable(app);
		print("notification: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
			+ " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " actions=" + actions
			+ " cover=" + size(cover()) + " largeIcon=" + (largeIcon == null ? "none" : size(((BitmapDrawable) largeIcon).getBitmap())));
	}

	private static String size(Bitmap bitmap) {
		return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/** Sends the PendingIntent of the notification's action with that title, as the system UI does. */
	private void press(String title) throws Exception {
		for (Notification.Action action : actions()) {
			if (title.contentEquals(action.title)) {
				action.actionIntent.send();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + title);
	}

	/** Destroys the service, as Android does when the app goes. */
	public void finish() {
		deliver();
		if (service != null) {
			service.destroy();
		}
	}

	private void print(String line) {
		out.add(line);
		System.out.println(line);
	}
}
