/*
 * Shows a still frame of one camera at the zoom and offset the caller passes, and lets the user
 * save it as a JPEG or share it. onCreate picks the server and streaming handle, either from the
 * my-view camera entry or from the server and camera indexes. It then converts Toolkit's latest HD
 * image into packed pixels and feeds it to the preview. Each button creates the file through
 * snapshot only while filepath is still null, so the server is asked to write it at most once;
 * both buttons then leave the activity.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.platform.android.widget.SingleCameraLayout;
import com.ralleto.sdk.NpID;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings(value = { "unchecked", "unused", "unused", "null", "unchecked" })
public class SnapshotActivity extends Activity
{
	private DPTZPreviewView preview;
	// Zoom and pan from the caller's extras, applied to the preview before the frame is drawn.
	private float translateX, translateY, scale;
	// storing server and camera info for taking snapshot
	private int serverIndex, cameraIndex, myViewServerIndex;
	private RemoteServer server;
	private CameraStreamingHandle streamingHandle;
	// Captured once in onCreate, so the file name carries the time the screen opened, not the time
	// of saving.
	private Date date;
	private SimpleDateFormat sdf;
	private NuApplication app;
	// Path of the written snapshot; null until the first save or share, after which both buttons
	// reuse the same file.
	private String filepath;
	// Per-byte lookup tables of colour-difference terms, filled in onCreate.
	private int[] bufRV = null;
	private int[] bufGV = null;
	private int[] bufGU = null;
	private int[] bufBU = null;

	// Shared by all instances; reallocated in each onCreate whose intent has extras.
	static int decodeBuf[] = null;

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.snapshot);
		app = (NuApplication) getApplication();

		Bundle data = this.getIntent().getExtras();
		SingleCameraLayout layout = (SingleCameraLayout) findViewById(R.id.single_camera_layout);
		ImageButton tb_save = (ImageButton) findViewById(R.id.tab_button_save);
		ImageButton tb_email = (ImageButton) findViewById(R.id.tab_button_email);
		date = new Date(System.currentTimeMillis());
		sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		bufRV = new int[256];
		bufGU = new int[256];
		bufGV = new int[256];
		bufBU = new int[256];
		
		for (int i=0; i<256; i++)
		{
			// Each entry scales the byte's offset from 128 and truncates toward zero; e.g.
			// bufRV[255] = (int)(1.403 * 127) = 178 and bufRV[0] = (int)(1.403 * -128) = -179.
			bufRV[i]=(int)(1.403*(i-128.0));
			bufGU[i]=(int)(-0.344*(i-128.0));
			bufGV[i]=(int)(-0.714*(i-128.0));
			bufBU[i]=(int)(1.773*(i-128.0));
		}
				
		if (data != null)
		{
			serverIndex = data.getInt("ServerIndex");
			cameraIndex = data.getInt("CameraIndex");
			// Index into myViewServerInfoList, read under the MyViewSeverIndex key; getInt gives 0
			// for any missing key.
			myViewServerIndex = data.getInt("MyViewSeverIndex");

			if( Toolkit.loginFromMyView == true )
			{
				NpIDExtSerializable cameraId = new NpIDExtSerializable();
				NpIDExtSerializable recordingServerID = app.myViewServerInfoList.get(myViewServerIndex).getCameraList().get(cameraIndex).getRecordingServerID();

				// Old Server
				if( recordingServerID.centralID == 0 && recordingServerID.localID == 0 )
				{
					// An all-zero recording server ID sends the lookup through the manage server
					// ID; the loop leaves i equal to the list size when nothing matches.
					int i;
					for( i = 0; i < app.serverList.size(); i++ )
					{
						if( app.serverList.get(i).getServerId().compareTo( app.myViewServerInfoList.get(myViewServerIndex).getCameraList().get(cameraIndex).getManageServerID() ) == 0 )
						{
							break;
						}	
					}
	
					NpID npid = new NpID();
					// Both camera ID parts are narrowed to int for the NpID lookup.
					npid.centralID = (int) app.myViewServerInfoList.get(myViewServerIndex).getCameraList().get(cameraIndex).getCameraID().centralID;
					npid.localID = (int) app.myViewServerInfoList.get(myViewServerIndex).getCameraList().get(cameraIndex).getCameraID().localID;
	
					// If no server matched, the single view's server is taken.
					server = i < app.serverList.size() ? app.serverList.get(i) : Toolkit.server;
					streamingHandle = server.getCameraStreamingHandleByID(npid);
				}
				//New Server
				else
				{
					int i = 0;
					for( i = 0; i < app.serverList.size(); i++ )
					{
						// The first server whose recording server list includes this ID is chosen.
						if( app.serverList.get(i).isInRecordingServerList( recordingServerID ) == true )
						{
							break;
						}
					}

					cameraId = app.myViewServerInfoList.get(myViewServerIndex).getCameraList().get(cameraIndex).getCameraID();
					server = i < app.serverList.size() ? app.serverList.get(i) : Toolkit.server;
					streamingHandle = server.getCameraStreamingHandleByExtID( cameraId );
				}
			}
			else
			{
				// Outside my-view, indexes from the intent select the server and its camera
				// directly.
				server = ((NuApplication) getApplication()).serverList.get(serverIndex);
				streamingHandle = server.getCameraInfo(cameraIndex);
			}

			scale = data.getFloat("Scale");
			translateX = data.getFloat("TranslateX");
			translateY = data.getFloat("TranslateY");

			// get initialized display view
			preview = (DPTZPreviewView) findViewById(R.id.camera_snapshot_view01);
			preview.setScale(scale);
			preview.translate(translateX, translateY);
			// Room for one 640x480 frame; the HD image is read as three bytes per pixel into it.
			decodeBuf = new int[640*480];
	
			if( decodeBuf != null && Toolkit.getMJPEGHDImage() != null )
			{
				YV12ToRGB( Toolkit.getMJPEGHDImage(), 640, 480, decodeBuf, false );
				preview.PacketReceive( streamingHandle, new PacketEvent(decodeBuf, 640, 480) );
			}
		}
		layout.initComponents(R.id.camera_snapshot_view01);

		tb_save.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String toast_str = null;
				// Saving needs mounted external storage; otherwise only the missing-storage
				// message is shown.
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				{
				    try
					{
						if(filepath == null)
						{
							System.gc();
							filepath = snapshot();
							System.gc();
						}
						toast_str = getResources().getString(R.string.snapshot_text_save_success);
					}
					catch (FileNotFoundException e)
					{
						toast_str = getResources().getString(R.string.snapshot_text_save_fail);
					}
				}
				else
					toast_str = getResources().getString(R.string.snapshot_text_miss_sdcard);
				Toast toast = Toast.makeText(getApplicationContext(), toast_str, Toast.LENGTH_LONG);
				toast.show();
				// The activity closes after every save attempt, whether it succeeded or not.
				SnapshotActivity.this.onBackPressed();
			}
		});
		// share the snapshot file through a chooser
		tb_email.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					if(filepath == null)
					{
						System.gc();
						filepath = snapshot();
						System.gc();
					}

					final Intent actionEmail = new Intent(android.content.Intent.ACTION_SEND);
					actionEmail.setType("image/jpeg");
					actionEmail.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{""});
					actionEmail.putExtra(android.content.Intent.EXTRA_TEXT,"");
					actionEmail.putExtra(android.content.Intent.EXTRA_SUBJECT,"Camera snapshot");
					File file = new File(filepath);
					// An unreadable file only prints a message; the share chooser is still
					// started.
					if (!file.exists() || !file.canRead())
						System.out.println("Snapshot File Error");
					// FileProvider turns the path into a content URI under this package's
					// fileprovider authority, so the receiving app can read the file.
					Uri uri = FileProvider.getUriForFile(SnapshotActivity.this, getPackageName() + ".fileprovider", file);
					actionEmail.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(actionEmail, "Choose"));
				}
				catch (FileNotFoundException e)
				{
					// A FileNotFoundException from snapshot reuses the missing-storage message.
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.snapshot_text_miss_sdcard), Toast.LENGTH_LONG);
					toast.show();
				}
				SnapshotActivity.this.onBackPressed();
			}
		});

	}

	/*
	 * Overrides from Activity
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		app.resetCurrentActivity(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Toolkit.audioCheck = true;

		// Marks this as the application's current activity; onPause and onDestroy reset it.
		NuApplication.setCurrentActivity(this);

	}

	@Override
	public void onPause()
	{
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
		{
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private String snapshot() throws FileNotFoundException
	{

		File sdcard_root = Environment.getExternalStorageDirectory();
		File directory = new File(sdcard_root, "Pictures");
		String path = "";
		Uri uri = null;

		if (!directory.exists())
			directory.mkdirs();

		// The file name is the camera name, a 14-digit yyyyMMddHHmmss stamp and .jpg, placed under
		// Pictures on external storage.
		path = directory.getPath() + "/" + streamingHandle.GetName() + sdf.format(date) + ".jpg";
		server.snapshot(path);
		
		uri = Uri.parse("file://" + path);
		// Asks the media scanner to index the new file so galleries can list it.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		return path;
	}

	public void YV12ToRGB(byte[] YV12, int width, int height, int[] rgb, boolean swap)
	{
		// Reads packed 3-byte pixels: for pixel k, the bytes at 3k, 3k+1 and 3k+2 become blue,
		// green and red.
		int sz = (width * height);
		int k = 0;
				
		for(int i=0;i< sz*3;i=i+3)
		{
			rgb[k] = ByteToInt(YV12[i+2], YV12[i+1], YV12[i]);
			k++;
			// Stops once the output is full or the next pixel would run past the input.
			if(k >= rgb.length) break;
			if(i + 3 >= YV12.length) break;
		}
	}

	public int ByteToInt( byte R, byte G, byte B )
	{
		// Builds opaque ARGB, with masking keeping negative bytes from sign-extending; e.g.
		// R=0x12, G=0x34, B=0x56 gives 0xff1200, then 0xff123400, then 0xff123456.
		int red = (0xff00 | (R & 0xff)) << 8;
		red = (red | (G & 0xff)) << 8;
		return red |( B & 0xff );
	}
}
