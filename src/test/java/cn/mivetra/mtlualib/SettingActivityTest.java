/*
 * Drives SettingActivity from stored settings of camera 0 at 640 x 480 with facing 1, finding its
 * widgets by type and label in the window's view tree. The screen shows buttons for the Main and
 * 2nd camera, a Mirror check and a spinner of sizes. Save with nothing changed and Close both
 * finish with RESULT_CANCELED. A saved change writes the settings and asks to restart, giving
 * RESETGAME on yes, and a cancel plus a toast on no.
 */
package cn.mivetra.mtlualib;

import static cn.mivetra.mtlualib.MActivityTest.PACKAGE;
import static cn.mivetra.mtlualib.MActivityTest.addCamera;
import static cn.mivetra.mtlualib.MActivityTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera.CameraInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private SettingActivity screen;

	@Before
	public void storedSettings() {
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT);
		// Facing 1 is stored even though camera 0 faces back; the screen shows the stored value by
		// checking Mirror.
		settings().edit().putInt("camera_index", 0).putInt("camera_width", 640)
				.putInt("camera_height", 480).putInt("camera_facing", 1).commit();
	}

	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
				.putExtra("caller", PACKAGE);
		screen = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/** The view of the given type, with the given text when it is not null. */
	private <T extends View> T find(View view, Class<T> type, String text) {
		// The search is depth first, children in order, and the first match wins. A text is
		// compared only as a TextView, so the cast fails for any other view type.
		if (type.isInstance(view)
				&& (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private <T extends View> T find(Class<T> type, String text) {
		return find(screen.getWindow().getDecorView(), type, text);
	}

	@Test
	public void showsCamerasSizesAndMirror() {
		open();
		assertTrue(find(CompoundButton.class, "Main").isChecked());
		assertTrue(find(CompoundButton.class, "2nd").isEnabled());
		assertTrue(find(CompoundButton.class, "Mirror").isChecked());
		Spinner sizes = find(Spinner.class, null);
		// Two sizes are listed, with the stored 640 x 480 selected.
		assertEquals(2, sizes.getCount());
		assertEquals("320 x 240", sizes.getItemAtPosition(0));
		assertEquals("640 x 480", sizes.getSelectedItem());

		// With a single camera registered, the 2nd button is disabled.
		ShadowCamera.clearCameraInfo();
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
		open();
		assertFalse(find(CompoundButton.class, "2nd").isEnabled());
	}

	@Test
	public void saveUnchangedOrCloseKeepsGame() {
		open();
		// An unchanged save answers RESULT_CANCELED just as Close does, and that keeps the running
		// game.
		find(TextView.class, "Save").performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		open();
		find(TextView.class, "Close").performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	private AlertDialog saveChange() {
		// The settings are reset first because a previous call saved changes, so one test can call
		// this twice.
		storedSettings();
		open();
		find(TextView.class, "2nd").performClick();
		find(TextView.class, "Mirror").performClick();
		// Position 0 is 320 x 240; idling delivers the spinner's selection before Save is clicked.
		find(Spinner.class, null).setSelection(0);
		ShadowLooper.idleMainLooper();
		find(TextView.class, "Save").performClick();
		// Clicking 2nd gives index 1 and unchecking Mirror gives facing 0; the sizes follow the
		// spinner.
		assertEquals(1, settings().getInt("camera_index", -1));
		assertEquals(0, settings().getInt("camera_facing", -1));
		assertEquals(320, settings().getInt("camera_width", -1));
		assertEquals(240, settings().getInt("camera_height", -1));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// The message is compared with the RR lookup, so the check holds in any locale.
		assertEquals(RR.getString("msg_reset", screen), shadowOf(ask).getMessage());
		return ask;
	}

	@Test
	public void savedChangeAsksToRestart() {
		saveChange().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		assertEquals(Constant.RESULT_CODE_RESETGAME, shadowOf(screen).getResultCode());

		saveChange().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals("Your change will work in the next time!", ShadowToast.getTextOfLatestToast());
	}
}
