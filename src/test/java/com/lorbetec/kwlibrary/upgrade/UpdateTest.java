/*
 * Checks the upgrade path. The switch reply's yxgx names the offered version and whether it is
 * forced. CheckNewVersion posts to the update interface and shows an UpdateDialog with the reply's
 * notes, and upgrade starts UpdateService with that version's file name, URL, code and name.
 * Further tests check when checkNewVersion returns false, and how a forced dialog hides its other
 * choices and refuses to close. They also check that both download services install, fail, retry
 * against a reply without a length, and store a save code in the background. Every test first
 * brings the game up through startWith.
 */
package com.lorbetec.kwlibrary.upgrade;

import static com.lorbetec.kwlibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbetec.kwlibrary.KWLibrary;
import com.lorbetec.kwlibrary.exit.DownLoadService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String UPDATE = "/interface/get.games.update.php";
	private static final String APK = HOST + "/files/game-1.1.apk";
	/**
	 * Offers versionCode 2 with two release notes, against an installed version of 1.
	 */
	private static final String ANSWER = "{\"versionCode\":2,\"apkName\":\"game-1.1.apk\",\"apkUrl\":\"" + APK
			+ "\",\"info\":[\"新增关卡\",\"修复已知问题\"]}";
	private Activity activity;
	private byte[] apk;
	private boolean started;

	@Before
	public void setUp() throws Exception {
		start();
		apk = Files.readAllBytes(Path.of("stubs/backend/files/game-1.1.apk"));
		answer("/files/game-1.1.apk", apk);
		answer(UPDATE, ANSWER);
	}

	@After
	public void tearDown() {
		stop();
	}

	/** The game starts and receives its switches, yxgx naming the version on offer. */
	private void startWith(String yxgx) throws InterruptedException {
		// Every switch is on. Only yxgx varies, giving force, code and name separated by
		// underscores.
		answer(PARAM, "{\"mrdl\":\"true\",\"qrnz\":\"true\",\"jbbz\":\"true\",\"qdlb\":\"1\",\"lbtp\":\"true\",\"jslb\":\"1\","
				+ "\"ecqr\":\"true\",\"tcqr\":\"true\",\"fen\":\"true\",\"yxgx\":\"" + yxgx + "\"}");
		// Reset so that the wait below waits for this init's message, not an earlier one.
		started = false;
		activity = host(new Handler(Looper.getMainLooper(), msg -> started = true));
		await(() -> started);
	}

	private Intent updateIntent(String apkUrl) {
		return new Intent(activity, UpdateService.class).putExtra("apkName", "game-1.1.apk").putExtra("apkUrl", apkUrl)
				.putExtra("verCode", 2).putExtra("verName", "1.1");
	}

	@Test
	public void aNewerVersionIsOfferedAndUpgradeStartsTheDownload() throws Exception {
		startWith("false_2_1.1");
		// The dialog appears only after the update reply arrives, hence the wait that follows.
		KWLibrary.getInstance().CheckNewVersion();
		await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The update request carries the update package, channel c7, and the offered version name
		// and code.
		assertTrue(requests.contains("POST " + UPDATE + "?apk=com.example.update&c=c7&vname=1.1&vcode=2"));
		assertEquals("发现新版本1.1", ((TextView) dialog.findViewById(id("common_text"))).getText().toString());
		ListView notes = dialog.findViewById(id("update_list"));
		assertEquals(2, notes.getAdapter().getCount());
		View row = notes.getAdapter().getView(1, null, notes);
		// Each note row shows one string from the reply's info array, in order.
		assertEquals("修复已知问题", ((TextView) row.findViewById(id("evalues_text"))).getText().toString());

		dialog.findViewById(id("update_btn")).performClick();
		// An unforced dialog closes when upgrade is tapped, as the download starts.
		assertFalse(dialog.isShowing());
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("game-1.1.apk", start.getStringExtra("apkName"));
		assertEquals(APK, start.getStringExtra("apkUrl"));
		assertEquals(2, start.getIntExtra("verCode", 0));
		assertEquals("1.1", start.getStringExtra("verName"));
	}

	@Test
	public void noNewerSilencedAndForcedVersions() throws Exception {
		startWith("false_2_1.1");
		// Offering version 1, the same as the installed one, is not a new version.
		answer(UPDATE, ANSWER.replace("\"versionCode\":2", "\"versionCode\":1"));
		assertFalse("the installed version is 1", UpdateUtils.checkNewVersion(HOST + UPDATE));

		answer(UPDATE, ANSWER);
		assertTrue(UpdateUtils.checkNewVersion(HOST + UPDATE));
		UpdateUtils.newVersionTip(null);
		Dialog later = ShadowDialog.getLatestDialog();
		// no_update_btn only closes the dialog, so the same version is offered again on the next
		// check.
		later.findViewById(id("no_update_btn")).performClick();
		assertFalse(later.isShowing());
		assertTrue(UpdateUtils.checkNewVersion(HOST + UPDATE));
		UpdateUtils.newVersionTip(null);
		Dialog noMore = ShadowDialog.getLatestDialog();
		// no_moretips_btn makes the next check for the same code return false.
		noMore.findViewById(id("no_moretips_btn")).performClick();
		assertFalse(noMore.isShowing());
		assertFalse(UpdateUtils.checkNewVersion(HOST + UPDATE));

		// A new start with force true. The silenced code is now ignored, so the check returns true
		// again.
		startWith("true_2_1.1");
		assertTrue(UpdateUtils.checkNewVersion(HOST + UPDATE));
		UpdateUtils.newVersionTip(null);
		Dialog forced = ShadowDialog.getLatestDialog();
		// A forced dialog hides both ways of declining and both images.
		for (String hidden : new String[] {"no_moretips_btn", "no_update_btn", "img_bztx", "img_yhzs"}) {
			assertEquals(hidden, View.GONE, forced.findViewById(id(hidden)).getVisibility());
		}
		// Back does not close a forced dialog.
		forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(forced.isShowing());
		forced.findViewById(id("update_btn")).performClick();
		// Upgrade does not close it either. It shows a toast and starts the download.
		assertTrue(forced.isShowing());
		assertEquals("正在下载更新包...", ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void updateServiceDownloadsAndAsksToInstall() throws Exception {
		startWith("false_2_1.1");
		UpdateService service = Robolectric.buildService(UpdateService.class, updateIntent(APK)).create().startCommand(0, 1).get();
		assertInstalls(service, apk);
	}

	@Test
	public void anUnreachableUpdateFailsAndOneWithNoLengthGivenInstalls() throws Exception {
		startWith("false_2_1.1");
		// Set by hand so the wait below can see the service clear it on failure.
		DataUpdate.UPDATEING = true;
		ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class,
				updateIntent("http://www.game-update.example:1/files/game-1.1.apk")).create().startCommand(0, 1);
		await(() -> !DataUpdate.UPDATEING);
		assertEquals("下载失败", notificationText(controller.get()));
		// A failed update must not ask for an install.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

		// tried again, the server giving no length
		chunked = true;
		// The same service instance gets a second start, with id 2, against a reply that gives no
		// length.
		controller.withIntent(updateIntent(APK)).startCommand(0, 2);
		assertInstalls(controller.get(), apk);
	}

	@Test
	public void backstageDownloadsStoreTheSaveCode() throws Exception {
		// Offers version 3, while the update intent below carries code 2.
		startWith("false_3_1.2");
		SharedPreferences prefs = activity.getSharedPreferences(DataUpdate.UPDATECODE, 0);
		Intent intent = updateIntent(APK);
		UpdateService update = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		// downLoadBackstage is called only after the foreground download has finished and the
		// service has stopped itself.
		await(() -> shadowOf(update).isStoppedBySelf());
		((UpdateService.MyBinder) update.onBind(intent)).getService().downLoadBackstage();
		// Through the binder, UpdateService is expected to store its intent's verCode 2 under
		// SAVECODE.
		await(() -> prefs.getInt(DataUpdate.SAVECODE, 0) == 2);

		Intent game = new Intent(activity, DownLoadService.class).putExtra("apkName", "game-1.1.apk").putExtra("apkUrl", APK)
				.putExtra("iconUrl", HOST + "/files/game.png");
		DownLoadService download = Robolectric.buildService(DownLoadService.class, game).create().startCommand(0, 1).get();
		await(() -> shadowOf(download).isStoppedBySelf());
		download.downLoadBackstage();
		// DownLoadService, given no code, is expected to store 3, the version offered by the
		// switches.
		await(() -> prefs.getInt(DataUpdate.SAVECODE, 0) == 3);
	}
}
