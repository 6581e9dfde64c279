/*
 * Launches the game: reads key=value defaults from the raw config resource, may offer an update,
 * then starts MActivity with a file path and its own package name as caller. Settings move from
 * the config resource into a package-named preferences file, where stored values take priority.
 * run_game merges the two and writes the result back, so MActivity, which opens the same file
 * through the caller name, sees it. MActivity's result decides whether the game is relaunched or
 * this activity finishes.
 */
package cn.mivetra.android.game.baduanjin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;

import cn.mivetra.mtlualib.Constant;
import cn.mivetra.mtlualib.MActivity;
import cn.mivetra.mtlualib.UpdateManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity {
	/**
	 * Both URLs stay empty unless the config resource sets apk_url and version_url, so read_cfg
	 * must run before UpdateManager is built.
	 */
	private String apk_url = "";
	private String version_url = "";

	/**
	 * Values parsed from the config resource, starting from the Constant defaults; they are only
	 * fallbacks for keys absent from preferences.
	 */
	private int cfg_camera_index = Constant.DEFAULT_CAMERA_INDEX;
	private int cfg_camera_facing = Constant.DEFAULT_CAMERA_FACING;
	private int cfg_camera_width = Constant.DEFAULT_CAMERA_WIDTH;
	private int cfg_camera_height = Constant.DEFAULT_CAMERA_HEIGHT;
	private int cfg_camera_driver = Constant.DEFAULT_CAMERA_DRIVER;
	private int cfg_graphic_type = Constant.DEFAULT_GRAPHIC_TYPE;
	private String cfg_config = "";
	private String cfg_file = "";

	private int camera_index;
	private int camera_facing;
	private int camera_width;
	private int camera_height;
	private int camera_driver;
	private int graphic_type;
	private String config;
	private String file;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation, so a recreated activity does not repeat the update check or
		// start another game activity.
		if (savedInstanceState == null) {
			read_cfg();
			UpdateManager update = new UpdateManager(this, apk_url,
					version_url, Environment.getExternalStorageDirectory()
							.getPath() + "/.MiveTra/apk/", getPackageName()
							+ ".apk", new UpdateManager.UpdateEvent() {

						// A cancelled or failed update still starts the game.
						@Override
						public void onCancel() {
							run_game();
						}

						@Override
						public void onFail() {
							run_game();
						}

					});
			if (update.hasNewVersion()) {
				update.notice(true);
			} else {
				run_game();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reset restarts the game, which rereads preferences the settings screen may have
		// changed; any other result, including back, ends this activity too.
		if (resultCode == Constant.RESULT_CODE_RESETGAME) {
			run_game();
		} else {
			finish();
		}
	}

	private void run_game() {
		// get_settings must come first so save_settings writes the merged values. Saving is what
		// carries config-file values to MActivity, which falls back only to Constant defaults. For
		// example, with camera_width=640 in the config and no stored key, get gives 640, check_int
		// sees the stored default -1 and writes 640, and MActivity reads 640.
		get_settings();
		save_settings();
		Intent intent = new Intent(this, MActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("file", file);
		bundle.putString("caller", getPackageName());
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	/**
	 * Returns defalt when parsing fails, so "abc" or "" keeps the previous value.
	 */
	private int read_int(String value, int defalt) {
		int result = defalt;
		try {
			result = Integer.parseInt(value.trim());
		} catch (Exception e) {

		}
		return result;
	}

	private void read_cfg_string(String line) {
		// pos > 0 skips lines with no '=' or with an empty name. The value is everything after the
		// first '=', so "config=a=b" yields "a=b". Unknown names are ignored, and a repeated name
		// keeps its last value.
		int pos = line.indexOf('=');
		if (pos > 0) {
			String name = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();

			if (name.equals("config")) {
				cfg_config = value;
			} else if (name.equals("file")) {
				cfg_file = value;
			} else if (name.equals("camera_index")) {
				cfg_camera_index = read_int(value, cfg_camera_index);
			} else if (name.equals("camera_facing")) {
				cfg_camera_facing = read_int(value, cfg_camera_facing);
			} else if (name.equals("camera_width")) {
				cfg_camera_width = read_int(value, cfg_camera_width);
			} else if (name.equals("camera_height")) {
				cfg_camera_height = read_int(value, cfg_camera_height);
			} else if (name.equals("camera_driver")) {
				cfg_camera_driver = read_int(value, cfg_camera_driver);
			} else if (name.equals("graphic_type")) {
				cfg_graphic_type = read_int(value, cfg_graphic_type);
			} else if (name.equals("apk_url")) {
				apk_url = value;
			} else if (name.equals("version_url")) {
				version_url = value;
			}
		}
	}

	private void read_cfg() {
		Resources res = this.getResources();
		InputStream is = res.openRawResource(R.raw.config);
		if (is != null) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					read_cfg_string(line);
				}
				reader.close();
				is.close();
			} catch (Exception e) {
				try {
					reader.close();
					is.close();
				} catch (Exception e1) {
				}
			} finally {
				try {
					reader.close();
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private SharedPreferences getSharedPreferences() {
		// This is the same name MActivity builds from its caller extra, since run_game passes
		// getPackageName() as the caller.
		String name = getApplicationContext().getPackageName() + "_settings";
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Writes only when the stored value, or defval when the key is absent, differs from cfval. For
	 * example, with no stored camera_index and a cfval of 0 equal to the default, nothing is
	 * written.
	 */
	private void check_int(SharedPreferences sp, Editor editor, String name,
			int defval, int cfval) {
		int val = sp.getInt(name, defval);
		if (val != cfval) {
			editor.putInt(name, cfval);
		}
	}

	private void check_string(SharedPreferences sp, Editor editor, String name,
			String defval, String cfval) {
		String val = sp.getString(name, defval);
		if (!val.equals(cfval)) {
			editor.putString(name, cfval);
		}
	}

	private void save_settings() {
		SharedPreferences sp = getSharedPreferences();
		Editor editor = sp.edit();
		check_int(sp, editor, "camera_index", Constant.DEFAULT_CAMERA_INDEX, camera_index);
		check_int(sp, editor, "camera_width", Constant.DEFAULT_CAMERA_WIDTH, camera_width);
		check_int(sp, editor, "camera_height", Constant.DEFAULT_CAMERA_HEIGHT, camera_height);
		check_int(sp, editor, "camera_facing", Constant.DEFAULT_CAMERA_FACING, camera_facing);
		check_int(sp, editor, "graphic_type", Constant.DEFAULT_GRAPHIC_TYPE, graphic_type);
		check_int(sp, editor, "camera_driver", Constant.DEFAULT_CAMERA_DRIVER, camera_driver);
		check_string(sp, editor, "config", "", config);
		check_string(sp, editor, "file", "s", file);
		editor.commit();
	}

	private void get_settings() {
		SharedPreferences sp = getSharedPreferences();
		camera_index = sp.getInt("camera_index", cfg_camera_index);
		camera_width = sp.getInt("camera_width", cfg_camera_width);
		camera_height = sp.getInt("camera_height", cfg_camera_height);
		camera_facing = sp.getInt("camera_facing", cfg_camera_facing);
		graphic_type = sp.getInt("graphic_type", cfg_graphic_type);
		camera_driver = sp.getInt("camera_driver", cfg_camera_driver);
		config = sp.getString("config", cfg_config);
		file = sp.getString("file", cfg_file);
	}
}
