package cn.mivetra.android.game.baduanjin;

import static cn.mivetra.mtlualib.MActivityTest.PACKAGE;
import static cn.mivetra.android.game.baduanjin.MainActivityTest.assertGameStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import cn.mivetra.mtlualib.UpdateManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Serves the update paths of res/raw/config on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Only the first and last bytes are set, so a saved file that is cut short fails the byte
	 * comparison.
	 */
	private final byte[] apk = new byte[8192];
	/**
	 * Holds back the apk reply until it is counted down; the handler waits at most 5 seconds and
	 * then sends the body anyway.
	 */
	private final CountDownLatch sendApk = new CountDownLatch(1);
	private HttpServer server;
	private String version = "2";
	private boolean hasApk = true;
	/**
	 * Written by the server's handler thread when /version is requested, and read by the test
	 * afterwards.
	 */
	private String query;

	@Before
	public void serve() throws IOException {
		apk[0] = 'P';
		apk[apk.length - 1] = 'K';
		// A backlog of 0 lets the system choose its default; every path goes to answer.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18265), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/version")) {
			query = exchange.getRequestURI().getQuery();
			body = version.getBytes("utf-8");
		} else if (path.equals("/" + PACKAGE + ".apk") && hasApk) {
			try {
				sendApk.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			body = apk;
		}
		// A length of -1 sends no body with the 404; for a 200 the exact length is announced
		// before the body is written.
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	@After
	public void stop() {
		// Released before stopping, so a handler still waiting on the latch finishes at once
		// instead of after its 5 seconds.
		sendApk.countDown();
		server.stop(0);
	}

	private static void waitForToast(String text) throws InterruptedException {
		// Polls up to 200 times at 50 ms, 10 seconds in all, idling the main looper each time so
		// toasts posted from another thread get shown.
		for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted to the main looper before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Volume keys leave a dialog showing; only Back closes it. */
	private static void pressVolume(AlertDialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(dialog.isShowing());
	}

	private MainActivity launchToOffer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		return main;
	}

	@Test
	public void updateOfferedBeforeGame() {
		MainActivity main = launchToOffer();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Software", shadowOf(offer).getTitle());
		assertEquals("Find new version! Download now?", shadowOf(offer).getMessage());
		assertEquals("Download", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Cancel", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		pressVolume(offer);
		// Nothing is started while the offer is open: the game waits for an answer.
		assertNull(shadowOf(main).getNextStartedActivity());
		// The query is passed as the assertion message, so a mismatch shows what arrived.
		assertTrue(query, query.matches("client=.*&client_version=1"));
	}

	@Test
	public void cancelStartsGame() {
		MainActivity main = launchToOffer();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertGameStarted(main, "baduanjin.lua");
	}

	@Test
	public void downloadSavesAndInstalls() throws Exception {
		MainActivity main = launchToOffer();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Downloading...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		pressVolume(ShadowAlertDialog.getLatestAlertDialog());
		// The apk is let through only after the download dialog was checked, so that dialog can't
		// have closed already.
		sendApk.countDown();
		waitForToast("Installing new version");
		File saved = new File(Environment.getExternalStorageDirectory(),
				".MiveTra/apk/" + PACKAGE + ".apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + saved.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void failedDownloadStartsGame() throws Exception {
		hasApk = false;
		MainActivity main = launchToOffer();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast("Download failed!");
		assertGameStarted(main, "baduanjin.lua");
	}

	@Test
	public void cancelledDownloadStartsGame() {
		MainActivity main = launchToOffer();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertGameStarted(main, "baduanjin.lua");
	}

	@Test
	public void noNewerVersionStartsGameAtOnce() {
		// An equal version and one that isn't a number both count as no update: no dialog appears
		// at all.
		for (String served : new String[] {"1", "abc"}) {
			version = served;
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertNull(ShadowDialog.getLatestDialog());
			assertGameStarted(main, "baduanjin.lua");
		}
	}

	@Test
	public void noticeOfNoUpdate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// notice(false) shows the dialog saying the version is the newest, with Close as its
		// negative button.
		new UpdateManager(activity, "", "", "", "", null).notice(false);
		AlertDialog already = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your version is the newest!", shadowOf(already).getMessage());
		assertEquals("Close", already.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}
}
