/*
 * Checks KWLibrary's start-up against a local HTTP backend. When the switch reply parses, init
 * posts its values to the host Handler as ints. A malformed reply posts nothing. Another test
 * checks that showToast works when called from a background thread. Each test starts and stops the
 * backend, so answers and recorded requests never carry over between tests.
 */
package com.lorbetec.kwlibrary;

import static com.lorbetec.kwlibrary.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.lorbetec.kwlibrary.upgrade.UPVersion;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KWLibraryTest {
	private final List<Bundle> finished = new ArrayList<Bundle>();
	/**
	 * Collects each message's Bundle on the main looper. Tests drive that looper through await or
	 * idle.
	 */
	private final Handler game = new Handler(Looper.getMainLooper(), msg -> finished.add(msg.getData()));

	@Before
	public void setUp() throws Exception {
		start();
	}

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void switchesReachTheHostHandler() throws Exception {
		// As asserted below, "true" and "TRUE" become 1, numbers pass through, and "false" becomes
		// 0, except tcqr, which is expected as 1. yxgx joins the force flag, version code and
		// version name with underscores.
		answer(PARAM, "{\"mrdl\":\"true\",\"qrnz\":\"true\",\"jbbz\":\"false\",\"qdlb\":\"3\",\"lbtp\":\"TRUE\",\"jslb\":\"4\","
				+ "\"ecqr\":\"true\",\"tcqr\":\"false\",\"fen\":\"false\",\"yxgx\":\"true_7_2.0\"}");
		host(game);
		await(() -> !finished.isEmpty());

		Bundle data = finished.get(0);
		assertEquals(1, data.getInt("mrdl"));
		assertEquals(1, data.getInt("qrnz"));
		assertEquals(0, data.getInt("jbbz"));
		assertEquals(3, data.getInt("qdlb"));
		assertEquals(1, data.getInt("lbtp"));
		assertEquals(4, data.getInt("jslb"));
		assertEquals(1, data.getInt("ecqr"));
		assertEquals(1, data.getInt("tcqr"));
		assertEquals(0, data.getInt("fen"));
		assertEquals("true", UPVersion.force);
		assertEquals(7, UPVersion.versionCode);
		assertEquals("2.0", UPVersion.versionName);
		// Exactly one request is expected: the parameter URL given to init, unchanged.
		assertEquals(List.of("POST " + PARAM + "?apk=com.example.game"), requests);
	}

	@Test
	public void malformedSwitchesSendNothing() throws Exception {
		// Three bad replies: text that is not JSON, an empty object, and an object missing most
		// keys.
		for (String answer : new String[] {"<html>", "{}", "{\"mrdl\":\"true\",\"qrnz\":\"false\"}"}) {
			answer(PARAM, answer);
			// Waiting for the request count to rise proves that each init reached the server
			// before the next reply is set.
			int asked = requests.size();
			host(game);
			await(() -> requests.size() > asked);
		}
		// The pause and a final idle give any late message time to arrive before the test asserts
		// that none came.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(finished.isEmpty());
	}

	@Test
	public void toastFromAnyThreadShowsAtTheBottom() throws Exception {
		host(game);
		// Runs on a thread that has no Looper. The toast is checked only after the main looper has
		// been idled.
		Thread worker = new Thread(() -> KWLibrary.getInstance().showToast("金币不足"));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
	}
}
