/*
 * Checks the exit dialog and the promotion download path against a local backend serving a
 * two-game list, two icons and one APK. setUp starts the backend, brings the library up as the
 * host game, clears Constant.icon_list, and turns the promotion switch on. Tests then switch
 * promotion off or remove the network as they need. Covered cases: the list and icons cached in
 * both storage places, the three button codes, the short dialog, a tap starting DownLoadService,
 * and downloads that fail, arrive short, or arrive with no length.
 */
package com.lorbetec.kwlibrary.exit;

import static com.lorbetec.kwlibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbetec.kwlibrary.KWLibrary;
import com.lorbetec.kwlibrary.KWListener;
import com.lorbetec.kwlibrary.upgrade.DataUpdate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {
	private static final String LIST = "/interface/get.games.list.php";
	/**
	 * Two games. Only fruit.apk is served from the start; run.apk is added only by the test that
	 * needs it.
	 */
	private static final String GAMES = "[{\"name\":\"星际跑酷\",\"iconUrl\":\"" + HOST + "/files/run.png\",\"apkUrl\":\"" + HOST
			+ "/files/run.apk\",\"apkName\":\"run.apk\"},{\"name\":\"水果消消乐\",\"iconUrl\":\"" + HOST
			+ "/files/fruit.png\",\"apkUrl\":\"" + HOST + "/files/fruit.apk\",\"apkName\":\"fruit.apk\"}]";
	private final List<Integer> codes = new ArrayList<Integer>();
	/**
	 * Records each message's what code, so the order of button results can be checked.
	 */
	private final Handler game = new Handler(Looper.getMainLooper(), msg -> codes.add(msg.what));
	/**
	 * A KWListener written as a lambda that returns the same Handler every time.
	 */
	private final KWListener listener = () -> game;
	private Activity activity;
	private byte[] icon;
	private byte[] apk;

	@Before
	public void setUp() throws Exception {
		start();
		// The files are read from disk so that cached icons and downloaded APKs can be compared
		// byte for byte.
		icon = Files.readAllBytes(Path.of("stubs/backend/files/fruit.png"));
		apk = Files.readAllBytes(Path.of("stubs/backend/files/fruit.apk"));
		answer(LIST, GAMES);
		answer("/files/run.png", Files.readAllBytes(Path.of("stubs/backend/files/run.png")));
		answer("/files/fruit.png", icon);
		answer("/files/fruit.apk", apk);
		activity = host(game);
		// Set after host(game), so these values hold whatever init left in the statics.
		Constant.icon_list = null;
		Constant.isShowExit = true;
	}

	@After
	public void tearDown() {
		stop();
	}

	private Dialog showExitDialog(KWListener listener) {
		KWLibrary.getInstance().showExitDialog(listener);
		// Runs pending main-thread work before reading the latest dialog. The result is null when
		// no dialog was shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private GridView gridWithGames(Dialog dialog) throws InterruptedException {
		GridView grid = dialog.findViewById(id("gameList"));
		// The grid fills only after the list reply arrives, so the test waits for both games.
		await(() -> grid.getAdapter().getCount() == 2);
		return grid;
	}

	@Test
	public void getDataListsTheGamesAndCachesTheirIcons() throws Exception {
		KWLibrary.getInstance().getData();
		// Constant.icon_list is filled after getData returns, so the test waits for two entries.
		await(() -> Constant.icon_list.size() == 2);

		WidgetIcons fruit = Constant.icon_list.get(1);
		assertEquals("水果消消乐", fruit.name);
		assertEquals(HOST + "/files/fruit.png", fruit.iconUrl);
		assertEquals(HOST + "/files/fruit.apk", fruit.apkUrl);
		assertEquals("fruit.apk", fruit.apkName);
		assertTrue(requests.contains("POST " + LIST + "?apk=com.example.game&c=c7"));
		// External storage is not mounted at this point, so the icon was saved in the app's files
		// directory.
		assertArrayEquals(icon, Files.readAllBytes(activity.getFileStreamPath("fruit.png").toPath()));
		assertNotNull(SpreadUtils.getImageFromData(fruit.iconUrl));

		// Once storage is mounted, a second fetch saves the icons under CATCH_PATH instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(2, SpreadUtils.getAPKInfo().size());
		assertArrayEquals(icon, Files.readAllBytes(Path.of(Constant.CATCH_PATH, "fruit.png")));
		assertNotNull(SpreadUtils.getImageFromSdCard(fruit.iconUrl));

		// A reply that is not a JSON array yields an empty list, not an exception.
		answer(LIST, "not found");
		assertTrue(SpreadUtils.getAPKInfo().isEmpty());
	}

	@Test
	public void exitDialogShowsTheGamesAndSendsTheButtonCodes() throws Exception {
		// Each pass opens a new dialog. The three buttons are expected to send 1, 2 and 0, in that
		// order.
		for (String button : new String[] {"btn_back", "btn_close", "btn_confirm"}) {
			Dialog dialog = showExitDialog(listener);
			GridView grid = gridWithGames(dialog);
			// With games loaded, the body is visible and the progress bar is hidden.
			assertEquals(View.VISIBLE, dialog.findViewById(id("ly_exit_body")).getVisibility());
			assertEquals(View.GONE, dialog.findViewById(id("progressBar")).getVisibility());
			// getView inflates a new cell for the second game. Its icon was cached when the list
			// loaded.
			View item = grid.getAdapter().getView(1, null, grid);
			assertEquals("水果消消乐", ((TextView) item.findViewById(id("icon_name"))).getText().toString());
			assertNotNull(((ImageView) item.findViewById(id("icon_image"))).getDrawable());

			dialog.findViewById(id(button)).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		assertEquals(List.of(1, 2, 0), codes);
		// Confirm only sends 0 to the listener. With a listener present, the activity is not
		// finished.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutPromotionTheDialogIsShortAndConfirmEndsTheGame() throws Exception {
		// With promotion off, no dialog appears and 0 is sent straight away.
		Constant.isShowExit = false;
		assertNull(showExitDialog(listener));
		assertEquals(List.of(0), codes);

		// the promotion switch on, but no network; no listener
		Constant.isShowExit = true;
		// A null active network makes isNetworkAvailable false. The dialog is then expected to
		// show without its game body.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no listener there is no Handler to tell. Confirm is expected to finish the activity
		// and kill the process instead.
		Dialog dialog = showExitDialog(null);
		assertEquals(View.GONE, dialog.findViewById(id("ly_exit_body")).getVisibility());
		// 180 of 800 design pixels on Robolectric's 320x470 px screen
		assertEquals(105, dialog.findViewById(id("layout_main")).getLayoutParams().height);
		// performClick runs the handler synchronously, so no idle is needed before the asserts.
		dialog.findViewById(id("btn_confirm")).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void anEmptyListHidesTheBody() throws Exception {
		// An empty array is a successful reply that contains no games.
		answer(LIST, "[]");
		Dialog dialog = showExitDialog(null);
		// The progress bar turning GONE marks the end of the list load.
		await(() -> dialog.findViewById(id("progressBar")).getVisibility() == View.GONE);
		assertEquals(View.GONE, dialog.findViewById(id("ly_exit_body")).getVisibility());
		// Same short height as with no network: 180 design pixels scale to 105 px.
		assertEquals(105, dialog.findViewById(id("layout_main")).getLayoutParams().height);
	}

	@Test
	public void tappingAGameDownloadsItsApk() throws Exception {
		GridView grid = gridWithGames(showExitDialog(listener));
		// Taps the second game, so the recorded pos must be 1.
		grid.getAdapter().getView(1, null, grid).performClick();
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(HOST + "/files/fruit.apk", start.getStringExtra("apkUrl"));
		assertEquals("fruit.apk", start.getStringExtra("apkName"));
		assertEquals(HOST + "/files/fruit.png", start.getStringExtra("iconUrl"));
		assertEquals(1, start.getIntExtra("pos", -1));

		// Builds the service from the recorded intent, since Robolectric does not run started
		// services by itself.
		DownLoadService service = Robolectric.buildService(DownLoadService.class, start).create().startCommand(0, 1).get();
		assertInstalls(service, apk);
	}

	private Intent download(String apkName, String apkUrl) {
		// The icon URL is fixed to run.png. Only the APK name and URL differ between downloads.
		return new Intent(activity, DownLoadService.class).putExtra("apkName", apkName).putExtra("apkUrl", apkUrl)
				.putExtra("iconUrl", HOST + "/files/run.png");
	}

	@Test
	public void aGameThatCannotBeHadFailsItsDownload() throws Exception {
		// Set by hand because the service is expected to clear UPDATEING when it finishes, and the
		// wait below depends on that.
		DataUpdate.UPDATEING = true;
		DownLoadService service = Robolectric.buildService(DownLoadService.class,
				download("run.apk", "http://www.game-update.example:1/files/run.apk")).create().startCommand(0, 1).get();
		await(() -> !DataUpdate.UPDATEING);
		assertEquals("下载失败", notificationText(service));
		// A failed download must not ask for an install.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aDownloadCutShortFailsAndTheNextOnesInstall() throws Exception {
		DataUpdate.UPDATEING = true;
		// The server declares one byte more than it sends, so the body ends short of its stated
		// length.
		missingBytes = 1;
		ServiceController<DownLoadService> controller = Robolectric.buildService(DownLoadService.class,
				download("fruit.apk", HOST + "/files/fruit.apk")).create().startCommand(0, 1);
		await(() -> !DataUpdate.UPDATEING);
		// A short body counts as a failure, just like an unreachable server.
		assertEquals("下载失败", notificationText(controller.get()));

		// the next game counts its bytes from none, and one sent with no length is whole when its reply ends
		missingBytes = 0;
		answer("/files/run.apk", apk);
		// Reuses the controller, so the same service instance handles a second start, with start
		// id 2.
		controller.withIntent(download("run.apk", HOST + "/files/run.apk")).startCommand(0, 2);
		assertInstalls(controller.get(), apk);
		// Set only after the run.apk check, so only the last download is sent chunked.
		chunked = true;
		// A new service instance is built for the chunked case, with its own start id 1.
		assertInstalls(Robolectric.buildService(DownLoadService.class, download("fruit.apk", HOST + "/files/fruit.apk"))
				.create().startCommand(0, 1).get(), apk);
	}
}
