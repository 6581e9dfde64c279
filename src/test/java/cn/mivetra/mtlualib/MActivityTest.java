/*
 * Checks MActivity, the game host, and holds helpers that the other tests share: the package name,
 * its settings file, camera registration with Robolectric's ShadowCamera, and an intent that
 * starts a game file with the package as caller. The host takes camera index, size and facing from
 * the settings, or else picks the largest preview size that fits the screen. It starts even when a
 * camera is busy or absent. Its menu starts SettingActivity for a result, and a pay event's
 * replies to the engine are read back from log tag game189.
 */
package cn.mivetra.mtlualib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.view.Menu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MActivityTest {
	public static final String PACKAGE = "cn.mivetra.android.game.baduanjin";

	public static void addCamera(int index, int facing) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(index, info);
	}

	public static SharedPreferences settings() {
		// The file name is PACKAGE plus _settings, the same file the app reads and writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences(PACKAGE + "_settings",
				Context.MODE_PRIVATE);
	}

	static MActivity start(Intent intent) {
		return Robolectric.buildActivity(MActivity.class, intent).setup().get();
	}

	static Intent game(String file) {
		return new Intent(RuntimeEnvironment.getApplication(), MActivity.class)
				.putExtra("file", file).putExtra("caller", PACKAGE);
	}

	@Before
	public void cameras() {
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT);
	}

	@Test
	public void hostSizesCameraFromSettings() {
		// The screen is 320 x 470: of these, 320 x 240 is the largest that fits.
		Camera.open(1).getParameters().set("preview-size-values", "176x144,320x240,640x480,240x160");
		// Index 1 selects the front camera, so the facing comes from its CameraInfo rather than
		// from a stored value.
		settings().edit().putInt("camera_index", 1).commit();
		MActivity auto = start(game("a.lua"));
		assertEquals("a.lua", auto.file);
		assertEquals(320, auto.camera_width);
		assertEquals(240, auto.camera_height);
		assertEquals(CameraInfo.CAMERA_FACING_FRONT, auto.camera_facing);

		// The stored size and facing win over what the camera offers, even facing 0 for the front
		// camera.
		settings().edit().putInt("camera_width", 100).putInt("camera_height", 50)
				.putInt("camera_facing", 0).commit();
		MActivity stored = start(game("a.lua"));
		assertEquals(100, stored.camera_width);
		assertEquals(50, stored.camera_height);
		assertEquals(0, stored.camera_facing);

		// With the settings cleared, the back camera at index 0 is used. Its only size, 640 x 480,
		// is wider than the 320 screen, so no size fits and both values come out negative.
		Camera.open(0).getParameters().set("preview-size-values", "640x480");
		settings().edit().clear().commit();
		MActivity none = start(game("a.lua"));
		assertTrue(none.camera_width < 0 && none.camera_height < 0);
		assertEquals(CameraInfo.CAMERA_FACING_BACK, none.camera_facing);
	}

	/** A camera that another app holds: opening it fails, as on a phone. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void hostStartsWithBusyOrAbsentCamera() {
		// The CameraInfo is still registered, so the facing is known even though opening fails;
		// the size stays negative.
		MActivity busy = start(game("a.lua"));
		assertTrue(busy.camera_width < 0 && busy.camera_height < 0);
		assertEquals(CameraInfo.CAMERA_FACING_BACK, busy.camera_facing);
		ShadowCamera.clearCameraInfo();
		// With no camera registered, the facing is negative too.
		assertTrue(start(game("a.lua")).camera_facing < 0);
	}

	@Test
	public void opensGameFileWithOwnSettings() {
		settings().edit().putInt("camera_width", 176).putInt("camera_height", 144).commit();
		// There is no caller extra: the path comes from the file URI, and the stored width of 176
		// still applies.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/games/x.lua"));
		view.setClass(RuntimeEnvironment.getApplication(), MActivity.class);
		MActivity host = start(view);
		assertEquals("/sdcard/games/x.lua", host.file);
		assertEquals(176, host.camera_width);
	}

	@Test
	public void menuOpensSettingsAndExits() {
		MActivity host = start(game("a.lua"));
		Menu menu = new RoboMenu(host);
		host.onCreateOptionsMenu(menu);
		assertEquals("Resume", menu.findItem(Constant.MENU_RESUME).getTitle());
		assertEquals("Config", menu.findItem(Constant.MENU_CONFIG).getTitle());
		assertEquals("Exit", menu.findItem(Constant.MENU_EXIT).getTitle());

		shadowOf(host).clickMenuItem(Constant.MENU_CONFIG);
		IntentForResult config = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(SettingActivity.class.getName(), config.intent.getComponent().getClassName());
		assertEquals(PACKAGE, config.intent.getStringExtra("caller"));
		assertEquals(Constant.SETTINGS_REQUEST_CODE, config.requestCode);
		// A cancel from settings keeps the host running. RESETGAME finishes it and hands the same
		// code on to its caller.
		shadowOf(host).receiveResult(config.intent, Activity.RESULT_CANCELED, null);
		assertFalse(host.isFinishing());
		shadowOf(host).receiveResult(config.intent, Constant.RESULT_CODE_RESETGAME, null);
		assertTrue(host.isFinishing());
		assertEquals(Constant.RESULT_CODE_RESETGAME, shadowOf(host).getResultCode());

		// A fresh host is needed, since the first one is finishing.
		MActivity other = start(game("a.lua"));
		shadowOf(other).clickMenuItem(Constant.MENU_EXIT);
		assertTrue(other.isFinishing());
	}

	private static List<String> engineReceived() {
		// Collects the messages logged under tag game189, in the order they were written.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game189")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void payEventAsksBillingAndAnswersEngine() throws Exception {
		MActivity host = start(game("a.lua"));
		Method event = MActivity.class.getDeclaredMethod("onGameEvent", String.class, String.class);
		event.setAccessible(true);
		// Completes a JSON object with single-quoted keys; each call supplies the opening brace
		// and the method.
		String keys = "'feeName':'level2','feeCode':'0211','tip':'t','okInfo':'ok','isRepeat':false}";
		// SMS.checkFee calls smsFail with -1 before it returns false, so the engine first hears
		// smsFail and then checkFee's false.
		event.invoke(host, "pay", "{'method':'game189'," + keys);
		List<String> expected = new ArrayList<String>();
		expected.add("{method='smsFail',feeName='level2',errCode=-1}");
		expected.add("{method='checkFee',return=false}");
		assertEquals(expected, engineReceived());

		// Text that isn't JSON, a pay without the fee keys, another method and another event name
		// all produce no engine message, so the list stays as it was.
		event.invoke(host, "pay", "not json");
		event.invoke(host, "pay", "{'method':'game189','feeName':'level2'}");
		event.invoke(host, "pay", "{'method':'other'," + keys);
		event.invoke(host, "score", "{'method':'game189'," + keys);
		assertEquals(expected, engineReceived());
	}
}
