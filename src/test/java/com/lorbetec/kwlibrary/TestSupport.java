package com.lorbetec.kwlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lorbetec.kwlibrary.exit.Constant;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Test helpers: a backend on 127.0.0.1:80 (the hosts setting sends www.game-update.example there)
 * that answers what each test gives it, the host game's start, and waiting for the library's threads.
 */
public class TestSupport {
	public static final String HOST = "http://www.game-update.example";
	public static final String PARAM = "/interface/get.games.param.php";
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();
	private static HttpServer server;
	/** Replies go chunked, with no length; or give a length this many bytes longer than they send. */
	public static boolean chunked;
	public static int missingBytes;

	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			byte[] body = answers.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : chunked ? 0 : body.length + missingBytes);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
	}

	public static void stop() {
		server.stop(0);
		answers.clear();
		requests.clear();
		chunked = false;
		missingBytes = 0;
	}

	public static void answer(String path, String body) {
		answer(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void answer(String path, byte[] body) {
		answers.put(path, body);
	}

	/** The host game: an Activity that calls init with its handler, as a game does at start. */
	public static Activity host(Handler handler) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KWLibrary.getInstance().init(activity, "com.example.update", "com.example.game",
				HOST + PARAM + "?apk=com.example.game", "c7", handler);
		return activity;
	}

	/** Runs the main looper until done holds, for 10 s at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static int id(String name) {
		return Constant.getResId(name, "id");
	}

	/** Waits for a download service to finish, then checks that it asks to install exactly apk. */
	public static void assertInstalls(Service service, byte[] apk) throws Exception {
		await(() -> shadowOf(service).isStoppedBySelf());
		Intent install = shadowOf(service.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertArrayEquals(apk, Files.readAllBytes(Path.of(install.getData().getPath())));
		assertEquals("下载成功,点击安装。", notificationText(service));
	}

	/** The text of a download service's notification, as the status bar would show it. */
	public static String notificationText(Service service) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		TextView text = shadowOf(manager).getNotification(1).contentView.apply(service, null).findViewById(id("download_textView"));
		return text.getText().toString();
	}
}
