/*
 * Follows the app's chain of screens from MainActivity. Each pass builds and sets up the activity
 * that the current intent names, prints its class, its extras and any alert dialog still showing,
 * then takes the next intent that activity started. The loop stops when an activity started none.
 * Two cameras, back at index 0 and front at index 1, are registered first, as MActivityTest does
 * before each test.
 */
package cn.mivetra.android.game.baduanjin;

import static cn.mivetra.mtlualib.MActivityTest.addCamera;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera.CameraInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as a phone would: mvn -B test -Dtest=Launch. It is no test:
 * the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to the console, so the app's own log lines appear between
		// the == lines.
		ShadowLog.stream = System.out;
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			System.out.println("== starting " + type.getName() + " " + intent.getExtras());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			System.out.println("== running " + activity.getClass().getName());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog: " + shadowOf(dialog).getTitle() + " / "
						+ shadowOf(dialog).getMessage() + " / "
						+ text(dialog.getButton(DialogInterface.BUTTON_POSITIVE)) + " "
						+ text(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
			}
			// getNextStartedActivity removes the intent it returns, so only the first start made
			// by each activity is followed.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static String text(Button button) {
		return button == null ? "" : "[" + button.getText() + "]";
	}
}
