/*
 * Stand-in for the phone's start of a NativeActivity, which fails under Robolectric: onCreate runs
 * Activity's onCreate and loads the native library that the manifest's android.app.lib_name names,
 * as the phone does. The rest of NativeActivity's lifecycle ends in native methods that Robolectric
 * already leaves empty.
 */
package phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@Implementation
	protected void onCreate(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
		ActivityInfo info = realActivity.getPackageManager().getActivityInfo(
				realActivity.getComponentName(), PackageManager.GET_META_DATA);
		// Only the library is loaded here; a phone's NativeActivity also calls its entry function,
		// named by android.app.func_name, which never happens here.
		System.loadLibrary(info.metaData.getString(NativeActivity.META_DATA_LIB_NAME));
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
