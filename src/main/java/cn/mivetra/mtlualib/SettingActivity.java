/*
 * Lets the user pick the first or second camera, one of that camera's preview sizes and a mirror
 * option, and keeps them in a private SharedPreferences file named after the "caller" intent
 * extra. onCreate builds the widgets in code, creates the restart dialog, loads the stored values
 * and then syncs the widgets with them; that order matters because config_camera and select_camera
 * use widgets made by build_view. The stored values stay as the baseline, while the *_selected
 * fields follow the spinner. On save, only values that differ are written, and the dialog can
 * return the restart result code to the caller.
 */
package cn.mivetra.mtlualib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SettingActivity extends Activity{
	
	/**
	 * Extra from the launching intent; it selects which preferences file is read and written.
	 */
	private String caller;
	private RR r = new RR(this);
	private CheckBox cb_mirror;
	private Button btn_save;
	private Button btn_close;
	private AlertDialog alerter;

	/**
	 * Stored values loaded by get_settings; save_settings compares the widgets against these to
	 * detect changes.
	 */
	private int camera_index;
	private int camera_width;
    private int camera_height;
    /**
     * Size currently chosen in the spinner, starting from the stored size.
     */
    private int camera_width_selected;
    private int camera_height_selected;
    private int camera_facing;

	private RadioButton rb_main;
	private RadioButton rb_2nd;
	private Spinner spn_camera_size;
	private List<Camera.Size> camera_sizes;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() returns null when the intent carries no extras, so the launcher must always
		// pass the caller string.
		caller = getIntent().getExtras().getString("caller");
		setTitle(r.getString("menu_config"));
		setContentView(build_view());
		build_alerter();

		// Must run after build_view, because config_camera checks radio buttons and fills the
		// spinner created there.
		get_settings();
        config_camera();
	}
	
	
    private void config_camera()
    {
		// Start from the stored size so select_camera can highlight it if the camera still
		// supports it.
		camera_width_selected = camera_width;
		camera_height_selected = camera_height;
		
    	int num = Camera.getNumberOfCameras();
    	
    	// With one camera only the second button is disabled; with none, every input and Save are
    	// disabled, so only Close remains usable.
    	if (num < 2)
    	{
    		rb_2nd.setEnabled(false);
    	}
    	if (num < 1)
    	{
    		rb_main.setEnabled(false);
    		cb_mirror.setEnabled(false);
    		spn_camera_size.setEnabled(false);
    		btn_save.setEnabled(false);
    	}
    	// An index other than 0 or 1 leaves both buttons unchecked, and save_settings would then
    	// treat it as the second camera.
    	if (0 == camera_index)
    	{
    		rb_main.setChecked(true);
    	}else if (1 == camera_index)
    	{
    		rb_2nd.setChecked(true);
    	}
		// The mirror box reflects camera_facing: front means checked, any other value means
		// unchecked.
		if (Camera.CameraInfo.CAMERA_FACING_FRONT == camera_facing)
		{
			cb_mirror.setChecked(true);
		}

		select_camera(camera_index);
    }
    
    
    // Opens the camera briefly to list its preview sizes in the spinner
    private void select_camera(int idx)
    {
    	Camera cam;
    	
		try{
			cam = Camera.open(idx);
		}catch(Exception e){
			// No sizes are known for this camera: the list empties and the stored size stays chosen.
			camera_sizes = null;
			((ArrayAdapter<String>) spn_camera_size.getAdapter()).clear();
			camera_width_selected = camera_width;
			camera_height_selected = camera_height;
			return;
		}
		
		// The camera is released in finally, so it is freed even if reading parameters fails,
		// which leaves the list empty.
		try{
			camera_sizes = cam.getParameters().getSupportedPreviewSizes();
		}catch(Exception e){
			camera_sizes = null;
		}finally{
			cam.release();
		}
		
		ArrayAdapter<String> adp = (ArrayAdapter<String>) spn_camera_size.getAdapter();
		// Clearing first keeps sizes from a previously selected camera out of the list.
		adp.clear();
		
		if (camera_sizes != null)
		{
			for (int k=0; k<camera_sizes.size(); k++)
			{
				Camera.Size size = camera_sizes.get(k);
				adp.add(String.format("%d x %d", size.width, size.height));
				
				// Only an exact width and height match is highlighted; for example, a stored 640 x
				// 480 is selected only if the camera lists 640 x 480.
				if ((size.width == camera_width_selected) && (size.height == camera_height_selected))
				{
					spn_camera_size.setSelection(k);
				}
			}
		}
	}
    
    
	private View build_view()
	{
		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		build_line1(line);
		layout1.addView(line);
		
		line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		build_line2(line);
		layout1.addView(line);
		
		line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		build_line3(line);
		layout1.addView(line);
		
		line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		build_line4(line);
		layout1.addView(line);
		
		return layout1;
	}
	
	
	private void build_line1(LinearLayout layout)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		TextView tv = new TextView(this);
		tv.setLayoutParams(lp);
		tv.setText(r.getString("txt_camera"));
		layout.addView(tv);
				
		rb_main = new RadioButton(this);
		rb_main.setLayoutParams(lp);
		rb_main.setChecked(false);
		rb_main.setText(r.getString("rb_main"));
		rb_main.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The two radio buttons share no RadioGroup, so each listener unchecks the other
				// by hand. The sizes reload only when the selection actually switches, and
				// clicking the already-checked button does nothing.
				if (rb_2nd.isChecked())
				{
					rb_2nd.setChecked(false);
					select_camera(0);
				}
			}
		});
		layout.addView(rb_main);
		
		rb_2nd = new RadioButton(this);
		rb_2nd.setLayoutParams(lp);
		rb_2nd.setChecked(false);
		rb_2nd.setText(r.getString("rb_2nd"));
		rb_2nd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (rb_main.isChecked())
				{
					rb_main.setChecked(false);
					select_camera(1);
				}
			}
		});
		layout.addView(rb_2nd);				
	}
	
	
	private void build_line2(LinearLayout layout)
	{
		TextView tv = new TextView(this);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setText(r.getString("txt_size"));
		layout.addView(tv);
				
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		spn_camera_size = new Spinner(this);
		spn_camera_size.setLayoutParams(lp);
		
		ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_camera_size.setAdapter(adp);
		spn_camera_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				if (camera_sizes != null)
				{
					// Guards against selection events that arrive while the size list is null or
					// shorter than the position.
					if (pos >= 0 && pos < camera_sizes.size())
					{
						camera_width_selected = camera_sizes.get(pos).width;
						camera_height_selected = camera_sizes.get(pos).height;
					}
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});
		layout.addView(spn_camera_size);
	}


	private void build_line3(LinearLayout layout)
	{
		cb_mirror = new CheckBox(this);
		cb_mirror.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		cb_mirror.setChecked(false);
		cb_mirror.setText(r.getString("cb_mirror"));
		layout.addView(cb_mirror);
	}
	
	
	private void build_line4(LinearLayout layout)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Both buttons share these params, so with weight 0.5 each they split the row equally.
		lp.weight = 0.5f;
		
		btn_save = new Button(this);
		btn_save.setText(r.getString("btn_save"));
		btn_save.setLayoutParams(lp);
		btn_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Whether the dialog appears depends only on save_settings reporting a change; the
				// values are committed either way.
				if (save_settings())
				{
					//there are settings changed, caller need to restart
					alerter.show();
				}else
				{
					//caller need not to do anything,return
					finish();
				}
			}
		});
		layout.addView(btn_save);
		
		btn_close = new Button(this);
		btn_close.setLayoutParams(lp);
		btn_close.setText(r.getString("btn_close"));
		btn_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(btn_close);
	}
	
	
	private void build_alerter()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(r.getString("msg_reset"));
		// Not cancelable, so the user must answer yes or no before the activity closes.
		adb.setCancelable(false);
		adb.setPositiveButton(r.getString("btn_yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				// Tells the caller that settings changed and it must restart; the No button
				// finishes without setting any result.
				setResult(Constant.RESULT_CODE_RESETGAME);
				finish();
			}
		});
		adb.setNegativeButton(r.getString("btn_no"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				Toast.makeText(SettingActivity.this, r.getString("msg_next"), Toast.LENGTH_LONG).show();
				finish();
			}
		});
		alerter = adb.create();
	}
	
	
	private SharedPreferences getSharedPreferences()
	{
		// For example, caller "game" reads and writes the file "game_settings".
		String name = caller + "_settings";
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	
	private void get_settings()
	{	
		SharedPreferences sps = getSharedPreferences();
		camera_index = sps.getInt("camera_index", Constant.DEFAULT_CAMERA_INDEX);
		camera_width = sps.getInt("camera_width", Constant.DEFAULT_CAMERA_WIDTH);
		camera_height = sps.getInt("camera_height", Constant.DEFAULT_CAMERA_HEIGHT);
		camera_facing = sps.getInt("camera_facing", Constant.DEFAULT_CAMERA_FACING);
	}
	
	
	// Stores the chosen values; returns true if any of them changed
	private boolean save_settings()
	{
		// Each value is written only when it differs from what was loaded. For example, stored
		// index 0 with the second button checked writes camera_index 1 and returns true.
		boolean ischanged = false;
		
		SharedPreferences sps = getSharedPreferences();
		SharedPreferences.Editor editor = sps.edit();
		
		if (rb_main.isChecked())
		{
			if (camera_index != 0)
			{
				editor.putInt("camera_index", 0);
				ischanged = true;
			}
		}else
		{
			if (camera_index != 1)
			{
				editor.putInt("camera_index", 1);
				ischanged = true;
			}
		}
		
		if (cb_mirror.isChecked())
		{
			if (camera_facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				editor.putInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_FRONT);
				ischanged = true;				
			}
		}else
		{
			if (camera_facing != Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				editor.putInt("camera_facing", Camera.CameraInfo.CAMERA_FACING_BACK);
				ischanged = true;				
			}
		}
		
		// Width and height are compared separately. Moving from 640 x 480 to 640 x 720 writes only
		// camera_height.
		if (camera_width_selected != camera_width)
		{
			editor.putInt("camera_width", camera_width_selected);
			ischanged = true;			
		}
		
		if (camera_height_selected != camera_height)
		{
			editor.putInt("camera_height", camera_height_selected);
			ischanged = true;			
		}
		
		// commit writes synchronously, so the values are on disk before the result reaches the
		// caller.
		editor.commit();
		
		return ischanged;
	}
}
