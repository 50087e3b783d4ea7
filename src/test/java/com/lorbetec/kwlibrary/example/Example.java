/*
 * Walks through a host game's session from start to finish. It calls init with a handler that
 * marks the game started, then getData, a toast, and the version check with its update dialog. It
 * taps upgrade and runs UpdateService, opens the exit dialog with the promoted games, taps one and
 * runs DownLoadService, and finally presses back. Every step that depends on a reply waits on the
 * main looper through await. Results are printed rather than asserted, so only await's timeout can
 * fail it. Downloads are compared with the files under stubs/backend/files.
 */
package com.lorbetec.kwlibrary.example;

import static com.lorbetec.kwlibrary.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbetec.kwlibrary.KWLibrary;
import com.lorbetec.kwlibrary.exit.Constant;
import com.lorbetec.kwlibrary.exit.DownLoadService;
import com.lorbetec.kwlibrary.exit.WidgetIcons;
import com.lorbetec.kwlibrary.upgrade.UpdateDialog;
import com.lorbetec.kwlibrary.upgrade.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: a host game calling the library against the stand-in backend.
 * Start the stand-in first (java stubs/Backend.java), then run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final String GAME = "com.example.game";
	private boolean started;

	@Test
	public void playTheHostGame() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		KWLibrary kw = KWLibrary.getInstance();
		// Passes GAME as both of the first two package arguments, with channel c1.
		kw.init(game, GAME, GAME, "http://www.game-update.example/interface/get.games.param.php?apk=" + GAME, "c1",
				new Handler(Looper.getMainLooper(), msg -> {
					System.out.println("switches: " + msg.getData());
					// The assignment evaluates to true, which marks the message as handled and the
					// game as started.
					return started = true;
				}));
		await(() -> started);

		kw.getData();
		kw.showToast("欢迎回来");
		kw.CheckNewVersion();
		// The update dialog appears only after the check's reply arrives, so the test waits until
		// an UpdateDialog is the latest dialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Dialog update = ShadowDialog.getLatestDialog();
		System.out.println("update dialog: " + ((TextView) update.findViewById(id("common_text"))).getText());
		ListView notes = update.findViewById(id("update_list"));
		for (int i = 0; i < notes.getAdapter().getCount(); i++) {
			System.out.println("  - " + notes.getAdapter().getItem(i));
		}
		System.out.println("tap 升级");
		update.findViewById(id("update_btn")).performClick();
		// The library only records a start request. run builds the service and drives it, as
		// Robolectric does not start services by itself.
		run(UpdateService.class, shadowOf(game).getNextStartedService());

		// Waits until getData has filled Constant.icon_list before opening the exit dialog.
		await(() -> !Constant.icon_list.isEmpty());
		// This listener builds a new Handler each time the library asks for one.
		kw.showExitDialog(() -> new Handler(Looper.getMainLooper(), msg -> {
			System.out.println("exit dialog answered " + msg.what);
			return true;
		}));
		// Waits until a new dialog has replaced the update dialog as the latest one.
		await(() -> ShadowDialog.getLatestDialog() != update);
		GridView grid = ShadowDialog.getLatestDialog().findViewById(id("gameList"));
		await(() -> grid.getAdapter().getCount() > 0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			WidgetIcons icon = (WidgetIcons) grid.getAdapter().getItem(i);
			System.out.println("exit dialog game: " + icon.name + " " + icon.apkUrl);
		}
		System.out.println("tap the first game");
		// Builds a new cell for position 0. Its click listener starts DownLoadService for the
		// first game.
		grid.getAdapter().getView(0, null, grid).performClick();
		run(DownLoadService.class, shadowOf(game).getNextStartedService());
		System.out.println("tap 返回游戏");
		ShadowDialog.getLatestDialog().findViewById(id("btn_back")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that the library started, as Android would, and prints how its download ended. */
	private static void run(Class<? extends Service> type, Intent intent) throws Exception {
		// The start command is given flags 0 and start id 1.
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		await(() -> shadowOf(service).isStoppedBySelf());
		// Assumes the download succeeded. A failed one starts no activity, so install would be
		// null and the next line would throw.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		File apk = new File(install.getData().getPath());
		System.out.println("notification: " + notificationText(service) + " -> " + install);
		System.out.println("saved " + apk + ", " + apk.length() + " bytes, same as the stand-in's: "
				+ (Files.mismatch(apk.toPath(), Path.of("stubs/backend/files", apk.getName())) == -1));
	}
}
