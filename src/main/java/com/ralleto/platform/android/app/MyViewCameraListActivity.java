/*
 * Shows a checkable list of cameras and lets the user choose which ones belong to the "my view"
 * held in app.newMyViewInfo. The cameras come from one server, or from one recording server on
 * that server when the extras give a recording server index other than -1. Row 0 is an "all
 * cameras" row, and rows 1..n match cameras. listShow keeps each row's checked state,
 * cameraNameList holds each camera row's name and cameraIDExtList maps row i to key i-1 for its
 * camera ID. In normal mode the add button merges the choices into the app's parallel view lists,
 * then closes the activity. In single-select mode a click only records the chosen camera in
 * Toolkit.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpSensorProfile;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public class MyViewCameraListActivity extends BaseActivity {
	/**
	 * Upper limit on the view's total size, counting this list's checked cameras plus the entries
	 * that belong to other servers or users.
	 */
	private static final int MyViewMaxCameraNum = 64;

	private ListView lv;

	/**
	 * Index shared by app.serverList, cameraListInServer, serverManagerList, recordServerList and
	 * cameraListInRecordServer.
	 */
	private int serverIndex;
	/**
	 * -1 builds the list from the server's own cameras; any other value indexes
	 * recordServerList.get(serverIndex).m_list and cameraListInRecordServer.get(serverIndex).
	 */
	private int recordingServerIndex;
	private String myViewName;
	private List<String> cameraNameList;
	private Map<Integer, NpIDExt> cameraIDExtList;
	/**
	 * Number of checked camera rows in this list; the click handlers keep it up to date for the
	 * limit check.
	 */
	private int cameraNumInThisServer;
	/**
	 * View entries that did not match any row here, worked out once as view size minus initial
	 * matches, e.g. 10 entries with 4 matched gives 6.
	 */
	private int cameraNumInOtherServer;
	private String username;
	private int myViewUserNameOfServer;

	/**
	 * One handle per camera row, in row order, so handle k belongs to row k+1.
	 */
	private Vector<CameraStreamingHandle> cameraStreamingHandle;
    private int [] camOrder;
	private boolean myServerCameraChange;

	/**
	 * Checked state per list row; index 0 is the "all" row, so it is one longer than
	 * cameraNameList.
	 */
	private List<Boolean> listShow;
	private NuApplication app;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These defaults stay only for keys missing from the extras; Bundle.getInt returns 0 for a
		// missing key, so a caller that wants the server's own cameras has to pass
		// RecordingServerIndex as -1.
		serverIndex = -1;
		recordingServerIndex = -1;
		myViewName = null;
		cameraNameList = new ArrayList<String>();
		cameraIDExtList = new HashMap<Integer, NpIDExt>();
		cameraNumInThisServer = 0;
		cameraNumInOtherServer = 0;
		username = null;
		myViewUserNameOfServer = 0;
		myServerCameraChange = false;

		app = (NuApplication) getApplication();

		// With auto-rotate off the screen is locked to portrait here, and onPause gives the
		// orientation back.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.camera_listview);
		lv = (ListView) findViewById(R.id.list_view);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			serverIndex = bundle.getInt("ServerIndex");
			recordingServerIndex = bundle.getInt("RecordingServerIndex");
			myViewName = bundle.getString("MyViewName");
			myServerCameraChange = bundle.getBoolean("MyServerCameraChange");
		}

        // Connection type 1 is a P2P connection
        if(app.serverList.get(serverIndex).getConnectionType() == 1)
            username = app.serverList.get(serverIndex).getP2pUserName();
        else
            username = app.serverList.get(serverIndex).getUserName();

		// The username must be set before this call, because matching existing view entries
		// compares it with app.newMyViewUserNameOfServerList.
		initCameraListView();

		// Normal mode allows several checked rows within MyViewMaxCameraNum; the other mode is
		// single selection and publishes the server and recording server indices for the caller to
		// read from Toolkit.
		if (myServerCameraChange == false)
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					cameraListViewClickListener(view, i);
				}
			});
		else {
			Toolkit.myServerSelectedServerIndex = serverIndex;
			Toolkit.myServerSelectedRecordingServerIndex = recordingServerIndex;
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					myServerCameraListViewClickListener(view, i);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Gives back the portrait lock that onCreate may have set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		NuApplication.setEventListActivity(null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NuApplication.setEventListActivity(null);
	}

	/**
	 * Fills items, listShow, cameraNameList, cameraIDExtList and cameraStreamingHandle in step,
	 * one entry per camera row, then attaches the adapter and works out cameraNumInOtherServer.
	 */
	public void initCameraListView() {
		listShow = new ArrayList<Boolean>();
		// The "all" row always starts unchecked, whatever the camera rows show.
		listShow.add(false);

		List<String> items = new ArrayList<String>();
		items.add(this.getResources().getString(R.string.my_view_all_camera));

        // Server mode: one row per camera in the order of cameraListInServer.
        if (recordingServerIndex == -1) {
            cameraStreamingHandle = new Vector();

            for (int cameraIndex = 0; cameraIndex < app.cameraListInServer.get(serverIndex).camera.size(); cameraIndex++) {
                ArrayList<NpSensorProfile> profile = new ArrayList<NpSensorProfile>();
                 app.serverManagerList.get(serverIndex).GetSensorProfile(profile, app.cameraListInServer.get(serverIndex).camera.get(cameraIndex).sensorList.get(0).id);

                items.add(app.cameraListInServer.get(serverIndex).camera.get(cameraIndex).name);
                cameraNameList.add(app.cameraListInServer.get(serverIndex).camera.get(cameraIndex).name);

                CameraStreamingHandle ch = new CameraStreamingHandle(cameraIndex, app.cameraListInServer.get(serverIndex).camera.get(cameraIndex).name,
                        app.serverList.get(serverIndex).getServerOdmName());
                ch.SetCameraNpID(app.cameraListInServer.get(serverIndex).camera.get(cameraIndex).id);

                cameraStreamingHandle.addElement(ch);

                // Looks for a view entry with the same camera ID that this server manages and that
                // was added under the current username; an entry only counts as a user match when
                // the server matches too.
                int cameraListTag = -1;
                NpID cameraNpID = new NpID();
                if (app.newMyViewInfo.getCameraList().size() != 0) {
                    for (cameraListTag = 0; cameraListTag < app.newMyViewInfo.getCameraList().size(); cameraListTag++) {
                        int serverTag = 0;
                        int userNameTag = 0;
                        if (app.serverList.get(serverIndex).getServerId().compareTo(app.newMyViewInfo.getCameraList().get(cameraListTag).getManageServerID()) == 0) {
                            serverTag = 1;
                            if (username.compareTo(app.newMyViewUserNameOfServerList.get(cameraListTag)) == 0)
                                userNameTag = 1;
                        }

                        cameraNpID.centralID = (int) app.newMyViewInfo.getCameraList().get(cameraListTag).getCameraID().centralID;
                        cameraNpID.localID = (int) app.newMyViewInfo.getCameraList().get(cameraListTag).getCameraID().localID;

                        if (cameraStreamingHandle.get(cameraIndex).GetCameraNpID().centralID == cameraNpID.centralID &&
                                cameraStreamingHandle.get(cameraIndex).GetCameraNpID().localID == cameraNpID.localID &&
                                serverTag == 1 &&
                                userNameTag == 1)
                            break;
                    }
                } else {
                    cameraListTag = -1;
                }


                // The row is checked only when the loop broke early. For example, with 3 view
                // entries a match at index 1 leaves the tag at 1 (checked), no match leaves it at
                // 3 (unchecked), and an empty view list leaves it at -1.
                if (cameraListTag == app.newMyViewInfo.getCameraList().size() || cameraListTag == -1) {
                    listShow.add(false);
                } else {
                    listShow.add(true);
                    cameraNumInThisServer++;
                }


                // Stored under cameraIndex, which is the row number minus one, as saveMyViewInfo
                // expects.
                NpIDExt cid = new NpIDExt();
                cid.centralID = cameraStreamingHandle.get(cameraIndex).GetCameraNpID().centralID;
                cid.localID = cameraStreamingHandle.get(cameraIndex).GetCameraNpID().localID;
                cameraIDExtList.put(cameraIndex, cid);
            }
        } else {
            // Recording mode: rows follow the sorted handles. With no cameras the method returns
            // here, before any adapter is attached and before cameraNumInOtherServer is set.
            if (!reorderCameraSequence())
                return;

            // Set when an entry is rewritten below, so the view config gets saved once after the
            // loop.
            boolean forceSync = false;
            int index = 0;
            // index runs alongside the loop so that cameraStreamingHandle.get(index) is the
            // current handle ch.
            for (CameraStreamingHandle ch : cameraStreamingHandle)  {
                NpIDExtSerializable cameraID = new NpIDExtSerializable();

                int cameraListTag;
                if (app.newMyViewInfo.getCameraList().size() != 0) {
                    for (cameraListTag = 0; cameraListTag < app.newMyViewInfo.getCameraList().size(); cameraListTag++) {
                        boolean serverTag = false;
                        if (app.serverList.get(serverIndex).getServerId().compareTo(app.newMyViewInfo.getCameraList().get(cameraListTag).getManageServerID()) == 0)
                            serverTag = true;

                        MyViewCameraInfo cameraInfo = app.newMyViewInfo.getCameraList().get(cameraListTag);
                        cameraID = cameraInfo.getCameraID();

                        // Handles an entry from this manage server that has no recording server
                        // (0/0) while the selected recording server has m_order 0. The device list
                        // is fetched again on each such pass, and the handle's ID goes through the
                        // server's ID lookup. When the local IDs agree, the entry gets this
                        // recording server's ID, and the ID compared below becomes the recording
                        // server's central ID with the handle's local ID, so the entry matches
                        // this row.
                        if (serverTag == true &&
                            app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_order == 0 &&
                                (cameraInfo.getRecordingServerID().centralID == 0 && cameraInfo.getRecordingServerID().localID == 0)) {
                            NpDeviceGroupExt npDeviceGroupExt = new NpDeviceGroupExt();
                            app.serverManagerList.get(serverIndex).GetCameraDeviceList(npDeviceGroupExt);
                            app.serverList.get(serverIndex).setNpDeviceGroupExt(npDeviceGroupExt);
                            NpIDExt cameraNpIdExt = app.serverList.get(serverIndex).getCrystalCameraID(cameraStreamingHandle.get(index).GetCameraNpIDExt());

                            if (cameraNpIdExt != null && cameraNpIdExt.localID == cameraID.localID) {
                                cameraInfo.getRecordingServerID().centralID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.centralID;
                                cameraInfo.getRecordingServerID().localID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.localID;
                                cameraID.centralID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.centralID;
                                cameraID.localID = cameraStreamingHandle.get(index).GetCameraNpIDExt().localID;
                                forceSync = true;
                            }
                        }

                        // In recording mode only central and local IDs are compared; server and
                        // username are not checked, unlike in server mode.
                        if (cameraStreamingHandle.get(index).GetCameraNpIDExt().centralID == cameraID.centralID &&
                                cameraStreamingHandle.get(index).GetCameraNpIDExt().localID == cameraID.localID)
                            break;
                    }
                } else {
                    cameraListTag = -1;
                }

                if (cameraListTag == app.newMyViewInfo.getCameraList().size() || cameraListTag == -1) {
                    listShow.add(false);
                } else {
                    listShow.add(true);
                    cameraNumInThisServer++;
                }

                NpIDExt cid = new NpIDExt();
                cid.centralID = cameraStreamingHandle.get(index).GetCameraNpIDExt().centralID;
                cid.localID = cameraStreamingHandle.get(index).GetCameraNpIDExt().localID;
                // Keyed by index, so key k again matches row k+1.
                cameraIDExtList.put(index, cid);
                index++;

                // Special list for cameras in the recording server
                items.add(ch.GetName());
                cameraNameList.add(ch.GetName());
            }

            // Writes the config only when an entry was given a recording server ID above.
            if(forceSync)
                app.saveMyViewConfig();
        }

		ListAdapter adapter = new ListAdapter(this, items);
		lv.setAdapter(adapter);

		// Entries not matched here still count against MyViewMaxCameraNum when the user checks
		// more rows.
		cameraNumInOtherServer = app.newMyViewInfo.getCameraList().size() - cameraNumInThisServer;
	}

	public void cameraListViewClickListener(View view, int position) {
		if (position == 0) {
			CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedText);
			boolean checkAll = ctv.isChecked();

			// The "all" row's current state decides the direction. Unchecked means select all,
			// checked means clear all. The count is kept between 0 and the number of camera rows.
			// temp keeps the old count so it can be restored if the limit is exceeded.
			int temp = cameraNumInThisServer;
			// One step per camera row, clamped, so select-all ends at the row count and clear ends
			// at 0. For example, with 5 camera rows (getCount 6) and a count of 2, the five
			// increments stop at 5.
			for (int i = 1; i < lv.getCount(); i++) {
				if (checkAll == false) {
					if (cameraNumInThisServer < (lv.getCount() - 1))
						cameraNumInThisServer++;
				} else if (cameraNumInThisServer > 0) {
					cameraNumInThisServer--;
				}
			}

			int totalNum;
			// The message starts with the total that would result; the count goes back to temp and
			// no checkbox changes.
			if ((totalNum = cameraNumInThisServer + cameraNumInOtherServer) > MyViewMaxCameraNum) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.msg_warning);
				alert.setMessage(totalNum + this.getResources().getString(R.string.my_view_camera_num_exceed));
				alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				cameraNumInThisServer = temp;
				alert.show();
				return;
			}

			// Only visible children exist as views, so each one is set directly, including the
			// "all" row itself; rows scrolled off screen get their state from listShow when
			// getView draws them. The inner pass runs again for every row, which gives the same
			// result each time.
			for (int i = 1; i < lv.getCount(); i++) {
				for (int j = 0; j < lv.getChildCount(); j++) {
					RelativeLayout rl = (RelativeLayout) lv.getChildAt(j);
					CheckedTextView cheText = (CheckedTextView) rl.findViewById(R.id.checkedText);
					if (checkAll == false) {
						cheText.setChecked(true);
					} else {
						cheText.setChecked(false);
					}
				}
				if (checkAll == false)
					listShow.set(i, true);
				else
					listShow.set(i, false);
			}
		} else {
			// The count changes to the state the tap would produce before the checkbox flips, so
			// the limit test sees the new total.
			CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedText);

			if (true == ctv.isChecked())
				cameraNumInThisServer--;
			else
				cameraNumInThisServer++;

			int totalNum;
			// Over the limit, the count is decremented and the return comes before the checkbox
			// and listShow are touched.
			if ((totalNum = cameraNumInThisServer + cameraNumInOtherServer) > MyViewMaxCameraNum) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.msg_warning);
				alert.setMessage("The maximum camera number of my view is " + MyViewMaxCameraNum);
				alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});

				cameraNumInThisServer--;

				alert.show();
				return;
			}

			// The checkbox and listShow both change only once the new total is known to be within
			// the limit.
			ctv.setChecked(!ctv.isChecked());
			listShow.set(position, ctv.isChecked());
		}
	}

	/**
	 * Single-select mode: row 0 does nothing. Checking a row clears every visible checkbox first,
	 * and unchecking leaves Toolkit.myServerSelectedCameraIndex as it was.
	 */
	public void myServerCameraListViewClickListener(View view,int position) {
		if (position == 0) {
		} else {
			CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedText);
			if (ctv.isChecked() == false) {
				for (int i = 0; i < lv.getChildCount(); i++) {
					RelativeLayout rl = (RelativeLayout) lv.getChildAt(i);
					CheckedTextView cheText = (CheckedTextView) rl.findViewById(R.id.checkedText);
					cheText.setChecked(false);
				}
				ctv.setChecked(true);
				listShow.set(position, true);
				// Converts the row to a camera index by removing the "all" row.
				Toolkit.myServerSelectedCameraIndex = position - 1;
			} else {
				listShow.set(position, false);
				ctv.setChecked(false);
			}
		}
	}

	/**
	 * Walks camera rows 1..n and keeps app.newMyViewCameraNameList, newMyViewInfo.m_cameraList and
	 * newMyViewUserNameOfServerList in step: a checked row not yet in the view is appended to all
	 * three, and an unchecked row already present is removed from all three at the same index.
	 * Those lists must have the same length, since one index addresses all of them.
	 */
	public void saveMyViewInfo() {
		app.newMyViewInfo.setName(myViewName);
		NpIDExtSerializable cameraID;
		NpIDExtSerializable recordingServerID;
		String manageServerID = new String();
		manageServerID = app.serverList.get(serverIndex).getServerId();
		boolean isChecked = false;
		for (int i = 1; i < listShow.size(); i++) {
			cameraID = new NpIDExtSerializable();
            recordingServerID = new NpIDExtSerializable();

            // Server-mode entries carry a 0/0 recording server ID; this is also the value
            // initCameraListView looks for when it moves entries to a recording server.
            if (recordingServerIndex == -1) {
                recordingServerID.centralID = 0;
                recordingServerID.localID = 0;
            } else {
                recordingServerID.centralID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.centralID;
                recordingServerID.localID = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex).m_id.localID;
            }
			cameraID.centralID = cameraIDExtList.get(i - 1).centralID;
			cameraID.localID = cameraIDExtList.get(i - 1).localID;

			// The order given here is only a placeholder; every entry is renumbered at the end of
			// the method.
			MyViewCameraInfo cameraInfo = new MyViewCameraInfo(manageServerID,recordingServerID, cameraID, app.newMyViewInfo.getCameraList().size());

			int cameraInfoTag = 0;
            int userTag = 0;
            // Server mode matches on camera ID, manage server and username. Recording mode matches
            // on camera ID, recording server ID and username. A loop that runs without a match
            // leaves cameraInfoTag equal to the list size.
            if (recordingServerIndex == -1) {
                for (cameraInfoTag = 0; cameraInfoTag < app.newMyViewInfo.m_cameraList.size(); cameraInfoTag++) {
                    int serverTag = 0;
                    userTag = 0;
                    if (app.serverList.get(serverIndex).getServerId().compareTo(app.newMyViewInfo.getCameraList().get(cameraInfoTag).getManageServerID()) == 0) {
                        serverTag = 1;
                        if (username.compareTo(app.newMyViewUserNameOfServerList.get(cameraInfoTag)) == 0)
                            userTag = 1;
                    }

                    if (app.newMyViewInfo.m_cameraList.get(cameraInfoTag).getCameraID().centralID == cameraID.centralID &&
                            app.newMyViewInfo.m_cameraList.get(cameraInfoTag).getCameraID().localID == cameraID.localID &&
                            app.newMyViewInfo.m_cameraList.get(cameraInfoTag).getManageServerID().compareTo(manageServerID) == 0 &&
                            serverTag != 0 &&
                            userTag != 0)
                        break;
                }
            }
            else {
                for (cameraInfoTag = 0; cameraInfoTag < app.newMyViewInfo.m_cameraList.size(); cameraInfoTag++) {
                    userTag = 0;
                    if (username.compareTo(app.newMyViewUserNameOfServerList.get(cameraInfoTag)) == 0)
                        userTag = 1;

		            if (app.newMyViewInfo.m_cameraList.get(cameraInfoTag).getCameraID().centralID == cameraID.centralID &&
			            app.newMyViewInfo.m_cameraList.get(cameraInfoTag).getCameraID().localID == cameraID.localID &&
                        app.newMyViewInfo.m_cameraList.get(cameraInfoTag).getRecordingServerID().centralID == recordingServerID.centralID &&
                        app.newMyViewInfo.m_cameraList.get(cameraInfoTag).getRecordingServerID().localID == recordingServerID.localID &&
                        userTag == 1)
			            break;
                }
            }

			if (listShow.get(i) == true) {
				// A checked row that already has an entry is left as it is, which avoids
				// duplicates.
				if (cameraInfoTag == app.newMyViewInfo.m_cameraList.size()) {
					app.newMyViewCameraNameList.add(cameraNameList.get(i-1));
					app.newMyViewUserNameOfServerList.add(username);
					app.newMyViewInfo.m_cameraList.add(cameraInfo);
				}
				isChecked = true;
			} else {
				if (cameraInfoTag < app.newMyViewInfo.m_cameraList.size()) {
					app.newMyViewCameraNameList.remove(cameraInfoTag);
					app.newMyViewInfo.m_cameraList.remove(cameraInfoTag);
					app.newMyViewUserNameOfServerList.remove(cameraInfoTag);
				}
			}

		}

		// If any row is checked, the (manage server, username) pair is added once to the parallel
		// lists m_manageServerIdList and newMyViewUserNameOfManageServerList.
		if (isChecked == true) {
			boolean sameManageServer = false;
			for (int i = 0; i < app.newMyViewInfo.m_manageServerIdList.size(); i++) {
				if (app.newMyViewInfo.m_manageServerIdList.get(i).compareTo(manageServerID) == 0 &&
						username.compareTo(app.newMyViewUserNameOfManageServerList.get(i)) == 0) {
					sameManageServer = true;
					break;
				}
			}
			if (sameManageServer == false) {
				app.newMyViewInfo.m_manageServerIdList.add(manageServerID);
                if(app.serverList.get(serverIndex).getConnectionType() == 1)
                    app.newMyViewUserNameOfManageServerList.add(app.serverList.get(serverIndex).getP2pUserName());
                else
                    app.newMyViewUserNameOfManageServerList.add(app.serverList.get(serverIndex).getUserName());
			}
		} else {
			// If nothing is checked, in recording mode the server stays listed while any view
			// entry still names it as manage server. In server mode that check is skipped, so
			// every pair with this server ID is removed, whatever its username.
			boolean existServerCameraChange = false;
			if(recordingServerIndex != -1){
				for (MyViewCameraInfo cameraInfo : app.newMyViewInfo.m_cameraList) {
	                String cameraServer = manageServerID;
					if (cameraServer != null) {
						if (cameraInfo.getManageServerID().compareTo(cameraServer) == 0) {
							existServerCameraChange = true;
						}
					}
				}
			}
			if(!existServerCameraChange){
				Iterator<String> iteratorUName = app.newMyViewUserNameOfManageServerList.iterator();
				Iterator<String> iteratorMId = app.newMyViewInfo.m_manageServerIdList.iterator();
				while (iteratorMId.hasNext()) {
					String manageServerId = iteratorMId.next();
	                // Moves the username iterator forward with the ID iterator so that its
	                // remove() drops the paired username; this needs both lists to have the same
	                // length.
	                iteratorUName.next();
	                String cameraServer = manageServerID;
					if (cameraServer != null) {
						if (manageServerId.compareTo(cameraServer) == 0) {
							iteratorUName.remove();
							iteratorMId.remove();
						}
					}
				}
			}
		}

		// Sets each entry's order to its list position, 0..size-1, after additions and removals.
		for (int i = 0; i < app.newMyViewInfo.m_cameraList.size(); i++) {
			app.newMyViewInfo.m_cameraList.get(i).setCameraOrder(i);
		}
	    Toolkit.myViewCameraModified = true;
		// Finishes the activity through the default back handling once the app-wide lists are
		// updated.
		onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_myview_camera_list, menu);
        // The action bar colour depends on the package type.
        if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        else
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
        
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_add_btn:
			// In single-select mode the choice is already in Toolkit, so the button only closes
			// the screen.
			if (myServerCameraChange == false) {
				saveMyViewInfo();
			} else {
				onBackPressed();
			}
			return true;
		}
		return false;
	}

    /**
     * Builds one handle per sensor of every camera on the selected recording server, named
     * "camera-sensor", and returns false when the server has no cameras. All sensors of a camera
     * get the same device order, because GetDeviceOrder is given the camera's ID. If it leaves the
     * reference empty, unboxing into camOrder throws NullPointerException.
     */
    private boolean reorderCameraSequence() {
        cameraStreamingHandle = new Vector();

        if (app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.size() == 0)
            return false;

        int totalSensorCount = 0;
        for (int cameraIndex = 0; cameraIndex < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.size(); cameraIndex++)
            for (int sensorIndex = 0; sensorIndex < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(cameraIndex).sensorList.size(); sensorIndex++)
                totalSensorCount++;

        camOrder = new int[totalSensorCount];

        int index = 0;
        for (int cameraIndex = 0; cameraIndex < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.size(); cameraIndex++)
            for (int sensorIndex = 0; sensorIndex < app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(cameraIndex).sensorList.size(); sensorIndex++) {
                AtomicReference<Integer> outputValue = new AtomicReference();

                app.serverManagerList.get(serverIndex).GetDeviceOrder(outputValue, app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(cameraIndex).id);
                camOrder[index] = outputValue.get();

                CameraStreamingHandle ch = new CameraStreamingHandle(camOrder[index],
                        app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(cameraIndex).name + "-" + app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(cameraIndex).sensorList.get(sensorIndex).name,
                        app.serverList.get(serverIndex).getServerOdmName());
                ch.SetCameraNpIDExt(app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera.get(cameraIndex).sensorList.get(sensorIndex).id);

                cameraStreamingHandle.addElement(ch);
                index += 1;
            }

        // Sorted ascending by GetCameraIndex; Collections.sort is stable, so handles with equal
        // keys keep the order they were built in.
        Collections.sort(cameraStreamingHandle, new Comparator<CameraStreamingHandle>() {
            @Override
            public int compare(CameraStreamingHandle ch1, CameraStreamingHandle ch2) {
                return ch1.GetCameraIndex() - ch2.GetCameraIndex();
            }
        });

        return true;
    }

	/**
	 * Draws the rows from items and takes each checked state from the activity's listShow, so the
	 * two lists must have the same length.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> items;

		public ListAdapter(Context context, List<String> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public void setItems(List<String> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			final String item = items.get(position);

			// Recycled row views are reused, so the checked state and colours are set on every
			// call rather than only at inflation.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.camera_listview_item, viewGroup, false);
			}

			CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.checkedText);
			if (listShow.get(position) == true) {
				ctv.setChecked(true);
			} else {
				ctv.setChecked(false);
			}
			// The "all" row has a gray background; the camera rows' colours depend on the package
			// type.
			if (position == 0)
				ctv.setBackgroundColor(Color.parseColor("#AAAAAA"));
            else
            if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
                ctv.setBackgroundColor(Color.parseColor("#EEEEEE"));
            else
                ctv.setBackgroundColor(Color.parseColor("#333333"));

            if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
                ctv.setTextColor(Color.parseColor("#696969"));

			// TextView.setTextSize(float) treats the value as scaled pixels, so the size follows
			// the user's font scale.
			ctv.setTextSize(22);
			ctv.setText(item);

			return convertView;
		}
	}
}
