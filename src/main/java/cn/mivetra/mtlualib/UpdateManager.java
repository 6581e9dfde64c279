/*
 * Checks a server for a newer version code, offers to download an APK into a folder with a
 * progress dialog, and then hands the file to the system installer. The constructor builds the
 * notice, already-current and progress dialogs, and stores itself in the static current, which
 * ProgressHandler uses to reach them, so the latest constructed instance receives progress.
 * Callers run hasNewVersion, which blocks on network input, then call notice with its result on
 * the UI thread. Choosing Download runs download on a worker thread that posts UPDATE, OVER or
 * FAILED messages, and UpdateEvent reports cancellation or failure.
 */
package cn.mivetra.mtlualib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateManager
{	
	private String apk_url = "";
	private String version_url = "";
	private String save_folder = "";
	private String apk_name = "";
	private Activity activity;
	private ProgressDialog dlg_download;
	private Dialog dlg_notice;
	private Dialog dlg_already;	
	private boolean cancel_download = false;
	/**
	 * Set by every constructor; the static handler reaches the dialogs and activity only through
	 * this field.
	 */
	private static UpdateManager current;
	private UpdateEvent event;
	
	
	public interface UpdateEvent
	{
		public void onCancel();
		public void onFail();
	}
	
	
	
	// Applies download progress messages from the worker thread to the UI
	private static class ProgressHandler extends Handler
	{
		public static final int UPDATE = 0;
		public static final int OVER = 1;
		public static final int FAILED = -1;
		
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case UPDATE:
					// arg1 carries the percentage, 0 to 100.
					current.dlg_download.setProgress(msg.arg1);
					break;
					
				case OVER:
					current.dlg_download.dismiss();
					Toast.makeText(current.activity, RR.getString("txt_install_new", current.activity), Toast.LENGTH_LONG).show();
					current.install();
					break;
					
				case FAILED:
					current.dlg_download.dismiss();
					Toast.makeText(current.activity, RR.getString("txt_download_failed", current.activity), Toast.LENGTH_LONG).show();
					if(current.event != null)
					{
						current.event.onFail();
					}
					break;
			}
		}
	}
	
	
	private void build_dlg()
	{
		dlg_download = new ProgressDialog(activity);
		dlg_download.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg_download.setTitle(RR.getString("title_download", activity));
		dlg_download.setButton(DialogInterface.BUTTON_NEGATIVE, RR.getString("btn_cancel", activity), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The worker checks this flag after each chunk and stops without sending OVER, so
				// no install follows and the partial file stays on disk.
				cancel_download = true;
				if(event != null)
				{
					event.onCancel();
				}
			}
		});
		dlg_download.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP handles each back press once, and returning false
				// leaves the default key handling in place.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					dialog.dismiss();
					cancel_download = true;
					if(UpdateManager.this.event != null)
					{
						UpdateManager.this.event.onCancel();
					}			
				}
				return false;
			}});
		
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(RR.getString("title_update", activity));
		adb.setMessage(RR.getString("txt_update", activity));
		adb.setPositiveButton(RR.getString("btn_download", activity), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
				download();
			}
		});
		adb.setNegativeButton(RR.getString("btn_cancel", activity), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
				if(event != null)
				{
					event.onCancel();
				}				
			}
		});	
		adb.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					dialog.dismiss();
					if(UpdateManager.this.event != null)
					{
						UpdateManager.this.event.onCancel();
					}			
				}
				return false;
			}});
		dlg_notice = adb.create();
		
		adb = new AlertDialog.Builder(activity);
		adb.setTitle(RR.getString("title_update", activity));
		adb.setMessage(RR.getString("txt_already", activity));
		adb.setNegativeButton(RR.getString("btn_close", activity), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
			}
		});
		dlg_already = adb.create();		
	}

	
	public UpdateManager(Activity a, String apk, String ver, String folder, String fn, UpdateEvent e)
	{
		activity = a;
		apk_url = apk;
		// The version request carries the device label and the installed version code, for example
		// V?client=ABC-123&client_version=12 when ver is V.
		version_url = ver + "?client=" + getUniqueLabel() + "&client_version=" + getCurrentVersion();
		save_folder = folder;
		apk_name = fn;
		event = e;
		build_dlg();
		current = this;
	}
	
	
	public void notice(final boolean isupdate)
	{
		if (isupdate)
		{
			dlg_notice.show();
		}else
		{
			dlg_already.show();
		}
	}
	
	
	// Asks the server for the latest version code and compares it with the installed one
	public boolean hasNewVersion()
	{
		BufferedReader reader_remote = null;
		int result = 0;
		
		try
		{
			HttpClient client = new DefaultHttpClient();

			HttpParams params = client.getParams();
			params.setParameter(CoreProtocolPNames.USER_AGENT, "android");
			// Connecting may take up to 3 seconds and each read up to 5 seconds before an
			// exception makes the method return false.
			HttpConnectionParams.setConnectionTimeout(params,3000);
			HttpConnectionParams.setSoTimeout(params,5000);

			HttpGet reqGet = new HttpGet();
			reqGet.setHeader("Content-Type", "text/plain; charset=utf-8");  
			reqGet.setURI(new URI(version_url));

			HttpResponse response = client.execute(reqGet);
			reader_remote = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
			StringBuffer sb = new StringBuffer();
			String del = System.getProperty("line.separator");
			
			String line;
			while((line = reader_remote.readLine()) != null)
			{
				sb.append(line + del);
			}
			reader_remote.close();
			// The response body must be one integer after trimming. For example, "15" with 12
			// installed returns true, while non-numeric text throws and returns false.
			result = Integer.parseInt(sb.toString().trim());
			if (result > getCurrentVersion())
			{
				return true;
			}else
			{
				return false;			
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}finally
		{
			try{reader_remote.close();}catch(Exception ee){}
		}
	}
	
	
	public void download()
	{
		dlg_download.setProgress(0);
		dlg_download.show();
		
		// The flag is reset before the thread starts, so an earlier cancel cannot end a new
		// download.
		cancel_download = false;
		final ProgressHandler handler = new ProgressHandler();
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				make_folder();
				InputStream is = null;
				FileOutputStream fos = null;
				
				try
				{
					URL url = new URL(apk_url);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					
					int total = conn.getContentLength();
					is = conn.getInputStream();
					File file = new File(save_folder + apk_name);
					file.createNewFile();
					fos = new FileOutputStream(file);
					
					int done = 0;
					int percent = 0;
					byte[] buffer = new byte[4096];
					int numread = 0;					
					
					while(true)
					{
						numread = is.read(buffer);
						
						Message msg = new Message();
						// read returns -1 at end of stream; OVER is sent, and the handler then
						// installs the file.
						if(numread <= 0)
						{
							//complete download
							msg.what = ProgressHandler.OVER;
							handler.sendMessage(msg);
							break;
						}else
						{
							done += numread;
							// The long cast keeps done * 100 from overflowing int for large files;
							// for example, 2,048 of 8,192 bytes gives 25.
							percent = (int) (((long) done * 100) / total);
							
							msg.what = ProgressHandler.UPDATE;
							msg.arg1 = percent;
							handler.sendMessage(msg);
							
							fos.write(buffer, 0, numread);
			                // Pauses 100 ms after each chunk of up to 4 KB, which limits progress
			                // messages to about ten per second and lengthens the download by that
			                // pause per chunk.
			                try{Thread.sleep(100);}catch(Exception e){}
						}
						
						if (cancel_download) break;
					}
					
					fos.close();
					is.close();				
				}catch(Exception e)
				{
					//download failed
					e.printStackTrace();
					Message msg = new Message();
					msg.what = ProgressHandler.FAILED;
					handler.sendMessage(msg);
				}finally
				{
					// The streams may already be closed or null here, so any exception is ignored.
					try{fos.close();}catch(Exception ee){}
					try{is.close();}catch(Exception ee){}
				}
			}
		});
		thread.start();
	}

	
	private boolean make_folder()
	{		
		File folder = new File(save_folder);
		folder.mkdirs();
		// mkdirs creates missing parent folders; the result is whether the path now exists as a
		// directory.
		return folder.isDirectory();
	}
	
	
	private boolean install()
	{	
        // The path is a plain concatenation, so save_folder must end with a separator; "/x/" and
        // "a.apk" give "/x/a.apk".
        File file = new File(save_folder + apk_name);  
        if (!file.exists())
        {  
        	return false;  
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW); 
        // A file URI with the APK MIME type lets the system package installer open the download.
        intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");  
        activity.startActivity(intent);

        return true;
	}
	
	
	private int getCurrentVersion()
	{
		// Stays 0 if the package lookup fails, so any positive remote code then counts as newer.
		int version = 0;
	
		try 
		{ 
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) 
		{ 
			e.printStackTrace();
		}
		
		return version;		
	}
	
	
	// Builds "<serial>-<device id>" from whichever parts are available
	public String getUniqueLabel()
	{
		// Either part may be missing. With no serial and device id "123" the label is "-123", and
		// with neither it is empty.
		String label="";
		
		String serial = Build.SERIAL;
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		
		if (serial != null)
		{
			label += serial;
		}
		if (deviceid != null)
		{
			label += "-";
			label += deviceid;
		}
		
		return label;
	}
}
