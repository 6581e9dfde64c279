/*
 * Runs the game from the mtlua native library as a NativeActivity. onCreate fixes landscape
 * fullscreen and takes the game file and caller from the intent. It then loads camera and graphics
 * settings from the caller's preferences file and fills in automatic camera size and facing, all
 * before handing over to NativeActivity. An options menu opens the settings screen, whose
 * non-cancelled result is passed back to the launcher. onGameEvent handles "pay" events through
 * the SMS library and reports each outcome through the native onExtEvent.
 */
package cn.mivetra.mtlualib;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.game189.sms.SMS;
import cn.game189.sms.SMSListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MActivity extends NativeActivity {
	static {
		System.loadLibrary("mtlua");
	}

	String file;
	String app_path;
	String config;
	int camera_index;
	int camera_width;
	int camera_height;
	int camera_facing;
	int camera_driver;
	int screen_width;
	int screen_height;
	int api_level;
	int graphic_type;
	AssetManager assetManager;
	private String caller;
	/**
	 * The orientation requested before onCreate forced landscape; onDestroy requests it again.
	 */
	private int orientation;

    private RR r = new RR(this);
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    this.setRequestedOrientation(orientation);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything up to the final super.onCreate sets fields and window state first, so they
		// are in place before NativeActivity starts its native code.
		api_level = Build.VERSION.SDK_INT;

		assetManager = getAssets();
		app_path = getFilesDir().getParent();
		
		orientation = getRequestedOrientation();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;

		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// setSystemUiVisibility is called by reflection since older devices lack it
		try {
			final View v = window.getDecorView();
			Method method = v.getClass().getMethod("setSystemUiVisibility",
					Integer.TYPE);
			method.invoke(v, View.SYSTEM_UI_FLAG_FULLSCREEN);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		Intent intent = getIntent();
		// A view intent takes the file from its data URI path and uses this app's package as
		// caller. Otherwise both come from the extras and stay null when there are none, which
		// makes the preferences name "null_settings".
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			file = intent.getData().getPath();
			caller = getApplicationContext().getPackageName();
		} else {
	        if(intent.getExtras()!=null) {
	            file = intent.getExtras().getString("file");
	            caller = intent.getExtras().getString("caller");
	        }
		}
		
        // get_settings needs caller to be set, and config_camera needs the screen size and the
        // stored camera values.
        get_settings();
        config_camera();
		
        Log.d("mtlualib",String.format("app_path=%s", app_path));
		Log.d("mtlualib",String.format("screen={%d x %d}", screen_width, screen_height));
		Log.d("mtlualib",String.format("caller=%s", caller));
		Log.d("mtlualib",String.format("file=%s",file));
		Log.d("mtlualib",String.format("camera[%d]={%d x %d} facing:%d driver:%d", camera_index,camera_width,camera_height,camera_facing,camera_driver));
		Log.d("mtlualib",String.format("graphic=%s", graphic_type));
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-cancelled settings result is forwarded as this activity's result and the game
		// closes, so the launcher can restart it on RESULT_CODE_RESETGAME.
		if (requestCode == Constant.SETTINGS_REQUEST_CODE) {
			if (resultCode != RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Labels come from RR in the device locale.
		menu.add(0, Constant.MENU_RESUME, 0, r.getString("menu_resume"))
				.setIcon(android.R.drawable.ic_media_play);
		menu.add(0, Constant.MENU_CONFIG, 0, r.getString("menu_config"))
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, Constant.MENU_EXIT, 0, r.getString("menu_exit"))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// MENU_RESUME needs no action; returning true just closes the menu.
		if (Constant.MENU_CONFIG == id) {
			Intent intent = new Intent(this, SettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("caller", caller);
			intent.putExtras(bundle);
			startActivityForResult(intent, Constant.SETTINGS_REQUEST_CODE);
		} else if (Constant.MENU_EXIT == id) {
			finish();
		}
		return true;
	}

	private void config_camera() {
		// A negative width or height means auto: pick the largest-area preview size that fits the
		// screen. For example, a 1280x720 screen with sizes 1920x1080, 1280x720 and 640x480 gives
		// 1280x720. If no size fits, or the camera is busy or absent, the values stay negative.
		if (camera_width < 0 || camera_height < 0) {
			Camera cam = null;
			try {
				cam = Camera.open(camera_index);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// The camera is released right after its preview sizes are read, so it is not held
			// while the game runs.
			if (cam != null) {
				List<Size> sizes = cam.getParameters()
						.getSupportedPreviewSizes();
				cam.release();
				if (sizes != null) {
					for (Size s : sizes) {
						if (camera_width == 0 || camera_height == 0) {
							camera_width = s.width;
							camera_height = s.height;
						}
						if (s.width <= screen_width
								&& s.height <= screen_height) {
							// A fitting size replaces the current one when the current one is
							// still larger than the screen or has a smaller area. With the -1
							// defaults the area product is 1, so the first fitting size is taken.
							if (camera_width > screen_width
									|| camera_height > screen_height
									|| s.width * s.height > camera_width
											* camera_height) {
								camera_width = s.width;
								camera_height = s.height;
							}
						}
					}
				}
			}
		}

		// A negative facing is replaced by the facing reported for camera_index; it stays negative
		// when that camera is absent.
		if (camera_facing < 0) {
			CameraInfo caminfo = new CameraInfo();
			try {
				Camera.getCameraInfo(camera_index, caminfo);
				camera_facing = caminfo.facing;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	private SharedPreferences getSharedPreferences() {
    	// Keyed by caller, so the launcher that wrote the settings and this activity share one
    	// file.
    	String name = caller+"_settings";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    
    private void get_settings() {
    	SharedPreferences sp = getSharedPreferences();
    	// Only Constant defaults are used here; config-file defaults reach this activity only
    	// through values the launcher has saved.
    	camera_index = sp.getInt("camera_index", Constant.DEFAULT_CAMERA_INDEX);
    	camera_width = sp.getInt("camera_width", Constant.DEFAULT_CAMERA_WIDTH);
		camera_height = sp.getInt("camera_height", Constant.DEFAULT_CAMERA_HEIGHT);
		camera_facing = sp.getInt("camera_facing", Constant.DEFAULT_CAMERA_FACING);
		graphic_type = sp.getInt("graphic_type", Constant.DEFAULT_GRAPHIC_TYPE);
		camera_driver = sp.getInt("camera_driver", Constant.DEFAULT_CAMERA_DRIVER);
		config = sp.getString("config", "");
		
		Log.d("mtlualib",String.format("config=%s", config));
		Log.d("mtlualib",String.format("graphic_type=%d", graphic_type));
		Log.d("mtlualib",String.format("camera_driver=%d", camera_driver));
    }
    
	private void onGameEvent(String e, String p) {
		// A "pay" event carries JSON in p. With method "game189" it reads feeName, feeCode, tip,
		// okInfo and isRepeat; bad JSON or a missing field is only logged.
		if(e.equals("pay")){
			JSONObject obj = null;
			try {
				obj = new JSONObject(p);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				if(obj!=null && obj.getString("method").equals("game189")){
					String feeName = obj.getString("feeName");
					String feeCode = obj.getString("feeCode");
					String tip = obj.getString("tip");
					String okInfo = obj.getString("okInfo");
					Boolean isRepeat = obj.getBoolean("isRepeat");
					// Each SMS callback, and then the checkFee return, is sent to native code as
					// event "game189" with a brace-delimited string. For example, smsFail with
					// errCode 3 gives "{method='smsFail',feeName='<name>',errCode=3}".
					Boolean result = SMS.checkFee(feeName, MActivity.this, new SMSListener() {	
						@Override
						public void smsOK(String feeName) {
							onExtEvent("game189",String.format("{method='smsOK',feeName='%s'}",feeName));
						}
						
						@Override
						public void smsFail(String feeName, int errCode) {
							onExtEvent("game189",String.format("{method='smsFail',feeName='%s',errCode=%d}",feeName,errCode));
						}
						
						@Override
						public void smsCancel(String feeName, int errCode) {
							onExtEvent("game189",String.format("{method='smsCancel',feeName='%s',errCode=%d}",feeName,errCode));
						}
					}, feeCode, tip, okInfo, isRepeat);
					onExtEvent("game189",String.format("{method='checkFee',return=%s}",(result?"true":"false")));
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// Every event is logged, whether handled or not.
		Log.d("mtlualib", String.format("onGameEvent:e=\"%s\",p=\"%s\"",e,p));
	}
	
	/**
	 * Implemented in the mtlua native library loaded by the static block.
	 */
	private static native void onExtEvent(String e, String p);
}
