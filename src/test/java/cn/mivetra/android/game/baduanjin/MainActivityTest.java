/*
 * Checks how MainActivity chooses the game file and hands it on. On start it takes the file from
 * its config unless the shared settings already hold one, writes the choice back to the settings,
 * and starts MActivity for a result with the file and the package as caller. A RESETGAME result
 * starts the game again with whatever file the settings hold by then; a cancel ends the launcher.
 */
package cn.mivetra.android.game.baduanjin;

import static cn.mivetra.mtlualib.MActivityTest.PACKAGE;
import static cn.mivetra.mtlualib.MActivityTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.mivetra.mtlualib.Constant;
import cn.mivetra.mtlualib.MActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Asserts that the launcher started the game with the given file, and returns the request. */
	static IntentForResult assertGameStarted(MainActivity main, String file) {
		// This pops the request, so a second call sees the next start, which the restart test
		// relies on.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(file, started.intent.getStringExtra("file"));
		assertEquals(PACKAGE, started.intent.getStringExtra("caller"));
		return started;
	}

	@Test
	public void launchStoresConfigAndStartsGame() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertGameStarted(main, "baduanjin.lua");
		assertEquals("baduanjin.lua", settings().getString("file", null));
	}

	@Test
	public void storedValueWinsOverConfig() {
		settings().edit().putString("file", "stored.lua").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertGameStarted(main, "stored.lua");
		assertEquals("stored.lua", settings().getString("file", null));
	}

	@Test
	public void gameResultsRestartOrEndLauncher() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult first = assertGameStarted(main, "baduanjin.lua");
		// The setting is changed before the result arrives, which shows that the restart reads the
		// settings again instead of reusing the first file.
		settings().edit().putString("file", "new.lua").commit();
		shadowOf(main).receiveResult(first.intent, Constant.RESULT_CODE_RESETGAME, null);
		IntentForResult second = assertGameStarted(main, "new.lua");
		assertFalse(main.isFinishing());
		shadowOf(main).receiveResult(second.intent, MainActivity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = MainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void configLineRules() throws Exception {
		// There is no setup(), so onCreate never runs and the fields hold only what the calls
		// below set.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		Method read = MainActivity.class.getDeclaredMethod("read_cfg_string", String.class);
		read.setAccessible(true);
		// The expected value shows that key and value are trimmed and that only the first '='
		// splits the line, so the '=' signs in the query stay in the value.
		read.invoke(main, "version_url = http://h/v?a=1&b=2 ");
		read.invoke(main, "=file.lua");
		read.invoke(main, "unknown=file.lua");
		read.invoke(main, "file=first.lua");
		read.invoke(main, "file=second.lua");
		read.invoke(main, "camera_width=640");
		// A value that isn't a number leaves the earlier 640 in place and throws nothing, since
		// invoke would have wrapped any exception.
		read.invoke(main, "camera_width=wide");
		assertEquals("http://h/v?a=1&b=2", field(main, "version_url"));
		assertEquals("second.lua", field(main, "cfg_file"));
		assertEquals(640, field(main, "cfg_camera_width"));
	}
}
