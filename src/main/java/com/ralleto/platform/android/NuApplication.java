/*
 * Holds the app-wide state that activities read and change through public fields: server managers,
 * the server list, named view ("my view") setups with their camera and user-name lists, default
 * layouts and received push notification events. onCreate creates every collection, then restores
 * them from Java-serialized files in app-private storage, and then picks a push sender id and a
 * package type from the package name. Each save method writes its whole in-memory list back,
 * replacing the file. Static fields track the foreground activity and the event list activity so
 * the static helpers can navigate or start a service, and a Volley request queue is made on first
 * use.
 */
package com.ralleto.platform.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ralleto.liveviewer.MyViewServerHelper;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.app.P2pAlertService;
import com.ralleto.platform.android.app.PushNotificationEventsActivity;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class NuApplication extends Application {
    /**
     * Codes handed to popToRootActivity, which attaches one as the "Errorcode" extra for
     * ServerListActivity only when it is above zero, so passing 0 opens that activity with no
     * extra.
     */
    public static final int Errorcode_OutOfQuota = 1;
    public static final int Errorcode_Server_Connection_Lost = 2;
    public static final int Errorcode_Camera_List_Updated = 3;
    public static final int Errorcode_Account_Modified = 4;
    public static final int Errorcode_SERVICE_NETWORK_SETTING_CHANGED = 5;
    public static final int Errorcode_ConnectionIsTimeout = 6;
    public static final int Errorcode_CrystalServerUpdated = 7;
    public static final int Errorcode_Crystal_RecordingServer_Connection_Lost = 8;

    /**
     * Values for packageType; onCreate sets one of them by an exact package-name match, and the
     * value-1 constant stays when no name matches.
     */
    public static final int NUUO_IVIEWER = 1;
    public static final int NOLOGO_ISECURITY = 2;
    public static final int DLINK_DVIEWCAM = 3;
    public static final int NETGEAR_READYNAS_SURVEILLANCE = 4;
    public static final int EZWATCH_EZWATCH = 5;
    public static final int EVERFOCUS_NEVIOREMOTE = 6;
    public static final int LEVELONE_ICAMSECURE = 7;
    public static final int ZAVIO_CAMGRABA = 8;
    public static final int SEAGATE_SURVEILLANCE = 9;
    public static final int NORTH_AMERICA_CABLE_STEVS = 10;
    public static final int SPARK_XENARIO = 11;

    /**
     * popToRootActivity sets this to true; this class never sets it back to false.
     */
    public static boolean popToRootView = false;
    public static int packageType = NUUO_IVIEWER;

    /**
     * Four separate ServerManager instances, each created once in onCreate and shared by
     * everything that holds the application.
     */
    public ServerManager serverManager;
    public ServerManager pushNotifyServerManager;
    public ServerManager playbackServerManager;
    public ServerManager serverCheckServerManager;
    /**
     * Filled by loadConfig and written by saveConfig; loadServerDefaultLayoutCfg sizes its default
     * layouts by this list, one entry per server.
     */
    public List<RemoteServer> serverList;
    public List<ServerInfo> pushNotifyUnRegServerList;
    public List<EventInfo> pushNotifyEventList;
    public List<ServerManager> serverManagerList;
    public List<String> serverDefaultLayoutList;
    /**
     * Each dependent per-view list (camera names, the two user-name lists, default layouts) gets
     * one entry per view here when it is first created.
     */
    public List<MyViewServerInfo> myViewServerInfoList;
    public List<String> myViewDefaultLayoutList;
    public List<NpServerList> recordServerList;
    public List<List<NpDeviceGroupExt>> cameraListInRecordServer;
    public List<NpDeviceGroup> cameraListInServer;
    public MyViewServerInfo newMyViewInfo;
    public List<List<String>> myViewCameraNameList;
    public List<String> newMyViewCameraNameList;

    public List<List<String>> myViewUserNameOfServerList;
    public List<List<String>> myViewUserNameOfManageServerList;
    public List<String> myViewCameraUserNameOfServer;

    public List<String> newMyViewUserNameOfServerList;
    public List<String> newMyViewUserNameOfManageServerList;

    public ProgressDialog progressDialog;

    /**
     * Despite the .txt names, each file under app-private storage holds one Java
     * object-serialization stream with a single list.
     */
    private String configFile = "config.txt";
    private String layoutCfgFile = "layoutCfgFile.txt";
    private String pushNotifyUnRegCfgFile = "pushNotifyUnRegCfgFile.txt";
    private String myViewCfgFile = "myViewCfgFile.txt";
    private String pushNotifyEventFile = "pushNotifyEventFile.txt";
    private String myViewCameraNameFile = "myViewCameraNameFile.txt";
    private String myViewUserNameOfServerFile = "myViewUserNameOfServerFile.txt";
    private String myViewUserNameOfManageServerFile = "myViewUserNameOfManageServerFile.txt";
    private String myViewLayoutCfgFile = "myViewLayoutCfgFile.txt";

    /**
     * Stays at its initial value until the Firebase callback in onCreate sets it, which happens
     * asynchronously, so code reading it soon after start-up can still get the initial value.
     */
    public String fcm_token_ = "";
    private MyViewServerHelper myViewServerHelperThread;
    private ServerHelper serverHelperThread;
    /**
     * Static so the static helpers can reach it; activities register through setCurrentActivity
     * and clear through resetCurrentActivity.
     */
    private static Activity currentActivity;
    private static PushNotificationEventsActivity eventlistActivity;
    /**
     * Created only on the first getRequestQueue call.
     */
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        // The token request runs in the background and onCreate goes on without waiting; only a
        // success updates the field, and a failure leaves it as it was.
        FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        fcm_token_ = instanceIdResult.getToken();
                    }
                });

        // Every collection has to exist before the loaders below run, because they append into
        // these lists instead of replacing most of them.
        serverManager = new ServerManager();
        pushNotifyServerManager = new ServerManager();
        playbackServerManager = new ServerManager();
        serverCheckServerManager = new ServerManager();
        serverList = new ArrayList<RemoteServer>();
        pushNotifyUnRegServerList = new ArrayList<ServerInfo>();
        pushNotifyEventList = new ArrayList<EventInfo>();
        serverManagerList = new ArrayList<ServerManager>();
        myViewServerInfoList = new ArrayList<MyViewServerInfo>();
        recordServerList = new ArrayList<NpServerList>();
        cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();
        cameraListInServer = new ArrayList<NpDeviceGroup>();
        newMyViewInfo = new MyViewServerInfo();
        myViewCameraNameList = new ArrayList<List<String>>();
        newMyViewCameraNameList = new ArrayList<String>();

        myViewUserNameOfServerList = new ArrayList<List<String>>();
        newMyViewUserNameOfServerList = new ArrayList<String>();
        newMyViewUserNameOfManageServerList = new ArrayList<String>();
        myViewUserNameOfManageServerList = new ArrayList<List<String>>();
        myViewCameraUserNameOfServer = new ArrayList<String>();

        serverDefaultLayoutList = new ArrayList<String>();
        myViewDefaultLayoutList = new ArrayList<String>();
        // load config if existed
        loadConfig();
        // These two return quietly when their file is missing, so a first run leaves both lists
        // empty.
        loadPushNotifyUnRegCfg();
        loadPushNotifyEventList();
        // The my-view list must be loaded before the next four calls, which size their default
        // entries by myViewServerInfoList.size(); loading it later would make them create no
        // placeholders.
        loadMyViewConfig();
        loadMyViewCameraNameConfig();
        loadMyViewUserNameOfServerConfig();
        loadMyViewUserNameOfManageServerConfig();
        loadMyViewDefaultLayoutCfg();
        // GCM sender id
        String name = getApplicationContext().getPackageName();
        // Only the first five names set SENDER_ID; the later branches set just packageType and
        // leave SENDER_ID as PushNotificationCommonUtilities already holds it, and an unmatched
        // name changes neither.
        if (name.compareTo("com.ralleto.platform.android") == 0) {
            PushNotificationCommonUtilities.SENDER_ID = "SENDER_ID_PLACEHOLDER_1";
            packageType = NUUO_IVIEWER;
        }
        else if (name.compareTo("com.surveillancesystem.isecurity") == 0) {
            PushNotificationCommonUtilities.SENDER_ID = "SENDER_ID_PLACEHOLDER_2";
            packageType = NOLOGO_ISECURITY;
        }
        else if (name.compareTo("com.dlink.dviewcam") == 0){
            PushNotificationCommonUtilities.SENDER_ID = "SENDER_ID_PLACEHOLDER_3";
            packageType = DLINK_DVIEWCAM;
        }
        else if (name.compareTo("com.netgear.surveillance") == 0) {
            PushNotificationCommonUtilities.SENDER_ID = "SENDER_ID_PLACEHOLDER_4";
            packageType = NETGEAR_READYNAS_SURVEILLANCE;
        }
        else if (name.compareTo("com.securitytronix.stevs") == 0) {
            PushNotificationCommonUtilities.SENDER_ID = "SENDER_ID_PLACEHOLDER_5";
            packageType = NORTH_AMERICA_CABLE_STEVS;
        }
        else if (name.compareTo("com.ezwatch.ezwatch") == 0){
            packageType = EZWATCH_EZWATCH;
        }
        else if (name.compareTo("com.everfocus.NevioRemote") == 0) {
            packageType = EVERFOCUS_NEVIOREMOTE;
        }
        else if (name.compareTo("com.levelone.icamsecure") == 0) {
            packageType = LEVELONE_ICAMSECURE;
        }
        else if (name.compareTo("com.zavio.camgraba") == 0) {
            packageType = ZAVIO_CAMGRABA;
        }
        else if (name.compareTo("com.seagate.surveillance") == 0) {
            packageType = SEAGATE_SURVEILLANCE;
        }
        else if (name.compareTo("Spark.Xenario.MobileClient") == 0) {
            packageType = SPARK_XENARIO;
        }

        // copy the license asset and remember its path
        try {
            // writeAssetsFile returns the path of the copied file; on an IOException the stack
            // trace is printed, p2pLicensePath keeps its previous value and start-up carries on.
            Toolkit.p2pLicensePath = RemoteServer.writeAssetsFile(getApplicationContext(), "license");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With both references empty, popToRootActivity does nothing until an activity registers
        // itself.
        currentActivity = null;
        eventlistActivity = null;
    }

    /**
     * Reads one List<ServerInfo> and rebuilds each entry as a RemoteServer appended to serverList,
     * which is not cleared first, so calling this again adds the stored servers a second time. Any
     * exception, such as the missing file on a first run, is printed and keeps whatever servers
     * were added before it.
     */
    public void loadConfig() {
        try (FileInputStream fis = openFileInput(configFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            @SuppressWarnings("unchecked")
            List<ServerInfo> readlist = (List<ServerInfo>) ois.readObject();
            ois.close();
            for (ServerInfo si : readlist) {
                RemoteServer s = new RemoteServer();
                // All fourteen stored fields are copied, so anything ServerInfo holds beyond these
                // getters is not restored.
                s.setServerInfo(si.getName(), si.getHost(), si.getPort(), si.getPlaybackPort(),
                        si.getUserName(), si.getPassword(), si.getConnectionType(), si.getP2pServerName(),
                        si.getP2pServerId(), si.getP2pUserName(), si.getP2pUserPasswd(),
                        si.getPushNotificationEnable(), si.getServerId(), si.getServerType());
                // Gives each loaded server a back-reference to this application; the
                // unregistered-push loader below does not set it.
                s.setNuApplication(this);
                serverList.add(s);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Converts each RemoteServer back to a plain ServerInfo so the file holds exactly the type
     * loadConfig casts to; MODE_PRIVATE replaces the previous file.
     */
    public void saveConfig() {
        try (FileOutputStream fos = openFileOutput(configFile, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            List<ServerInfo> writelist = new ArrayList<ServerInfo>();
            for (RemoteServer rs : serverList) {
                writelist.add(new ServerInfo(rs));
            }
            oos.writeObject(writelist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list, then rebuilds each view from its name, server id list and camera list. If
     * the file reads as an empty list, the three per-view name lists are also cleared and saved
     * empty, so they keep no entries for views that no longer exist; a missing or unreadable file
     * clears nothing past the first list.
     */
    public void loadMyViewConfig() {
        try {
            FileInputStream fis = openFileInput(myViewCfgFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            @SuppressWarnings("unchecked")
            List<MyViewServerInfo> readlist = (List<MyViewServerInfo>) ois.readObject();
            ois.close();
            myViewServerInfoList.clear();
            for (MyViewServerInfo vsi : readlist) {
                MyViewServerInfo m = new MyViewServerInfo(vsi.getName(), vsi.getServerIdList(), vsi.getCameraList());
                myViewServerInfoList.add(m);
            }
            if(myViewServerInfoList.size() == 0){
                myViewCameraNameList.clear();
                myViewServerInfoList.clear();
                myViewUserNameOfManageServerList.clear();
                myViewUserNameOfServerList.clear();
                saveMyViewCameraNameConfig();
                saveMyViewUserNameOfServerConfig();
                saveMyViewUserNameOfManageServerConfig();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores a copy of each view made by the MyViewServerInfo copy constructor, so the written
     * objects are not the live ones.
     */
    public void saveMyViewConfig() {
        try {
            List<MyViewServerInfo> writelist = new ArrayList<MyViewServerInfo>();
            FileOutputStream fos = openFileOutput(myViewCfgFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (MyViewServerInfo vsi : myViewServerInfoList) {
                writelist.add(new MyViewServerInfo(vsi));
            }
            oos.writeObject(writelist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A one-time set-up guarded by the "SetCameraName" preference flag. If views exist and the
     * flag is unset, it adds one empty name list per view, saves them and sets the flag; for
     * example three views give three empty lists on disk. Otherwise it sets the flag and appends
     * the saved lists from the file. With no views and no flag it takes the second path, and a
     * missing file just leaves the list empty.
     */
    public void loadMyViewCameraNameConfig() {
        try {
            SharedPreferences sharedPrefs = getSharedPreferences("Preference",MODE_PRIVATE);
            boolean isSetCameraName = sharedPrefs.getBoolean("SetCameraName",false);
            if(myViewServerInfoList.size() != 0 && !isSetCameraName){
                for(int i = 0 ; i < myViewServerInfoList.size(); i++){
                    ArrayList<String> c = new ArrayList<String>();
                    myViewCameraNameList.add(c);
                }
                saveMyViewCameraNameConfig();
                sharedPrefs.edit().putBoolean("SetCameraName",true).commit();
            }
            else{
                // The flag is committed before the file is opened, so even a failed read marks the
                // set-up as done and later starts always take this path.
                sharedPrefs.edit().putBoolean("SetCameraName",true).commit();
                FileInputStream fis = openFileInput(myViewCameraNameFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                @SuppressWarnings("unchecked")
                List<List<String>> readcamlist = (List<List<String>>) ois.readObject();
                ois.close();
                for (List<String> nl : readcamlist) {
                    myViewCameraNameList.add(nl);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the inner lists as they are, without copying each one.
     */
    public void saveMyViewCameraNameConfig() {
        try {
            List<List<String>> writelist = new ArrayList<List<String>>();
            FileOutputStream fos = openFileOutput(myViewCameraNameFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (List<String> cl : myViewCameraNameList) {
                writelist.add(cl);
            }
            oos.writeObject(writelist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flag-guarded pattern as the camera names, with the "SetMyViewServerName" flag; unlike
     * that loader, it clears the list before adding one empty entry per view.
     */
    public void loadMyViewUserNameOfServerConfig() {
        try {
            SharedPreferences sharedPrefs = getSharedPreferences("Preference",MODE_PRIVATE);
            boolean isSetMyViewServerName = sharedPrefs.getBoolean("SetMyViewServerName",false);
            if(myViewServerInfoList.size() != 0 && !isSetMyViewServerName){
                myViewUserNameOfServerList.clear();
                for(int j = 0 ; j < myViewServerInfoList.size(); j++){
                    ArrayList<String> s = new ArrayList<String>();
                    myViewUserNameOfServerList.add(s);
                }
                saveMyViewUserNameOfServerConfig();
                sharedPrefs.edit().putBoolean("SetMyViewServerName",true).commit();
            }
            else{
                // As with the camera names, committing the flag first means a missing file still
                // marks the set-up as done.
                sharedPrefs.edit().putBoolean("SetMyViewServerName",true).commit();
                FileInputStream fis = openFileInput(myViewUserNameOfServerFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                @SuppressWarnings("unchecked")
                List<List<String>> readNameOfServerlist = (List<List<String>>) ois.readObject();
                ois.close();
                for (List<String> sl : readNameOfServerlist) {
                    myViewUserNameOfServerList.add(sl);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The inner lists go to the file as they are, in view order.
     */
    public void saveMyViewUserNameOfServerConfig() {
        try {
            List<List<String>> writelist = new ArrayList<List<String>>();
            FileOutputStream fos = openFileOutput(myViewUserNameOfServerFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (List<String> sl : myViewUserNameOfServerList) {
                writelist.add(sl);
            }
            oos.writeObject(writelist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern again with the "SetMyViewManageServerName" flag, clearing the list before
     * adding one empty entry per view.
     */
    public void loadMyViewUserNameOfManageServerConfig() {
        try {
            SharedPreferences sharedPrefs = getSharedPreferences("Preference",MODE_PRIVATE);
            boolean isSetMyViewManageServerName = sharedPrefs.getBoolean("SetMyViewManageServerName",false);
            if(myViewServerInfoList.size() != 0 && !isSetMyViewManageServerName){
                myViewUserNameOfManageServerList.clear();
                for(int k = 0 ; k < myViewServerInfoList.size(); k++){
                    ArrayList<String> m = new ArrayList<String>();
                    myViewUserNameOfManageServerList.add(m);
                }
                saveMyViewUserNameOfManageServerConfig();
                sharedPrefs.edit().putBoolean("SetMyViewManageServerName",true).commit();
            }
            else {
                sharedPrefs.edit().putBoolean("SetMyViewManageServerName", true).commit();
                FileInputStream fis = openFileInput(myViewUserNameOfManageServerFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                @SuppressWarnings("unchecked")
                List<List<String>> readNameOfManagerServerlist = (List<List<String>>) ois.readObject();
                ois.close();
                for (List<String> ml : readNameOfManagerServerlist) {
                    myViewUserNameOfManageServerList.add(ml);
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the per-view lists in the same order the loader reads them back.
     */
    public void saveMyViewUserNameOfManageServerConfig() {
        try {
            List<List<String>> writelist = new ArrayList<List<String>>();
            FileOutputStream fos = openFileOutput(myViewUserNameOfManageServerFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (List<String> ml : myViewUserNameOfManageServerList) {
                writelist.add(ml);
            }
            oos.writeObject(writelist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the file's existence first so a missing file returns quietly rather than printing an
     * exception. Entries are rebuilt as RemoteServer objects, a subtype of the list's ServerInfo
     * type, without the application back-reference loadConfig sets.
     */
    public void loadPushNotifyUnRegCfg() {
        try {
            File f = new File(getBaseContext().getFileStreamPath(pushNotifyUnRegCfgFile).getAbsolutePath());
            if(!f.exists())
                return;

            FileInputStream fis = openFileInput(this.pushNotifyUnRegCfgFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            @SuppressWarnings("unchecked")
            List<ServerInfo> readlist = (List<ServerInfo>) ois.readObject();
            ois.close();
            for (ServerInfo so : readlist) {
                RemoteServer rs = new RemoteServer();
                rs.setServerInfo(so.getName(), so.getHost(), so.getPort(), so.getPlaybackPort(),
                        so.getUserName(), so.getPassword(), so.getConnectionType(), so.getP2pServerName(),
                        so.getP2pServerId(), so.getP2pUserName(), so.getP2pUserPasswd(),
                        so.getPushNotificationEnable(), so.getServerId(), so.getServerType());
                pushNotifyUnRegServerList.add(rs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a ServerInfo copy of each entry, so any RemoteServer-only state is not written.
     */
    public void savePushNotifyUnRegCfg() {
        try {
            List<ServerInfo> writelist = new ArrayList<ServerInfo>();
            FileOutputStream fos = openFileOutput(pushNotifyUnRegCfgFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (ServerInfo so : pushNotifyUnRegServerList) {
                writelist.add(new ServerInfo(so));
            }
            oos.writeObject(writelist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list object, so a reference kept elsewhere to the old list sees none of the
     * loaded values. If reading fails and nothing was read, it writes the literal layout value "5"
     * once per server and saves that; for example two servers and no file give ["5","5"] on disk.
     * With no servers nothing is saved, so the next call fails the same way. onCreate does not
     * call this method.
     */
    public void loadServerDefaultLayoutCfg() {
        serverDefaultLayoutList = new ArrayList<String>();
        try {
            FileInputStream fis = openFileInput(layoutCfgFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            @SuppressWarnings("unchecked")
            List<String> layoutList = (List<String>) ois.readObject();
            ois.close();
            for (String l : layoutList) {
                serverDefaultLayoutList.add(l);
            }
        } catch (Exception e) {
            if (serverDefaultLayoutList.size() == 0) {
                for (int s = 0; s < serverList.size(); s++) {
                    serverDefaultLayoutList.add(String.valueOf(5));
                }
                if (serverDefaultLayoutList.size() != 0) {
                    saveServerDefaultLayoutCfg();
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Copies the strings into a fresh list before writing, so the file holds one entry per list
     * position.
     */
    public void saveServerDefaultLayoutCfg() {
        try {
            List<String> layoutList = new ArrayList<String>();
            FileOutputStream fos = openFileOutput(layoutCfgFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (String l : serverDefaultLayoutList) {
                layoutList.add(l);
            }
            oos.writeObject(layoutList);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as the server layouts, but sized by the my-view list: with three views and no
     * file it saves ["5","5","5"], and with none it saves nothing.
     */
    public void loadMyViewDefaultLayoutCfg() {
        myViewDefaultLayoutList = new ArrayList<String>();
        try {
            FileInputStream fis = openFileInput(myViewLayoutCfgFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            @SuppressWarnings("unchecked")
            List<String> layoutList = (List<String>) ois.readObject();
            ois.close();
            for (String l : layoutList) {
                myViewDefaultLayoutList.add(l);
            }
        } catch (Exception e) {
            if (myViewDefaultLayoutList.size() == 0) {
                for (int s = 0; s < myViewServerInfoList.size(); s++) {
                    myViewDefaultLayoutList.add(String.valueOf(5));
                }
                if (myViewDefaultLayoutList.size() != 0) {
                    saveMyViewDefaultLayoutCfg();
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Writes one layout string per view position, matching what the loader reads back.
     */
    public void saveMyViewDefaultLayoutCfg() {
        try {
            List<String> layoutList = new ArrayList<String>();
            FileOutputStream fos = openFileOutput(myViewLayoutCfgFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (String l : myViewDefaultLayoutList) {
                layoutList.add(l);
            }
            oos.writeObject(layoutList);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends the saved events to whatever the list already holds; a missing file returns before
     * any read.
     */
    public void loadPushNotifyEventList() {
        try {
            File f = new File(getBaseContext().getFileStreamPath(pushNotifyEventFile).getAbsolutePath());
            if (!f.exists())
                return;

            try (FileInputStream fis = openFileInput(this.pushNotifyEventFile);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                @SuppressWarnings("unchecked")
                List<EventInfo> eventList = (List<EventInfo>) ois.readObject();
                ois.close();
                for (EventInfo e : eventList) {
                    pushNotifyEventList.add(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an EventInfo copy of each event, newest first as the list holds them.
     */
    public void savePushNotifyEventList() {
        try {
            List<EventInfo> writelist = new ArrayList<EventInfo>();
            FileOutputStream fos = openFileOutput(pushNotifyEventFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            for (EventInfo e : pushNotifyEventList) {
                writelist.add(new EventInfo(e));
            }
            oos.writeObject(writelist);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and leaves the list unchanged when an event of the same server matches on
     * camera id, event type, name list, time and date; server name, chattering flag and group are
     * not compared. Otherwise it rebuilds the list with the new event first, keeping every event
     * of other servers but only the first 19 older events of this server, so each server holds at
     * most 20. For example, with 20 stored for a server, the 20th is dropped. Nothing is saved
     * here; savePushNotifyEventList must be called to persist.
     */
    public boolean insertPushNotifyEventList(String serverName, String cameraList, String serverID, String cameraID,
                                             String eventTime, String eventDate, String eventType, String triggerChattering, String eventGroup) {
        List<EventInfo> updateList = new ArrayList<EventInfo>();
        int oldeventcount = 0;

        for (EventInfo e : pushNotifyEventList) {
            if (e.getServerID().compareTo(serverID) == 0) {
                if (e.getCameraID().compareTo(cameraID) == 0 &&
                    e.getEventType().compareTo(eventType) == 0 &&
                    e.getNamelist().compareTo(cameraList) == 0 &&
                    e.getEventTime().compareTo(eventTime) == 0 &&
                    e.getEventDate().compareTo(eventDate) == 0) {
                    return false;
                }
                else {
                    // The duplicate check above still runs for events past the 19 kept, so a
                    // repeat anywhere in this server's history is rejected.
                    if (oldeventcount < 19) {
                        updateList.add(e);
                        oldeventcount++;
                    }
                }
            }
            else {
                updateList.add(e);
            }
        }
        // insert the event
        EventInfo newEvent = new EventInfo();
        newEvent.setEventInfo(serverName, cameraList, serverID, cameraID, eventTime, eventDate, eventType, false, triggerChattering, eventGroup);
        // Index 0 puts the newest event first, with the kept events behind it in their previous
        // order.
        updateList.add(0, newEvent);
        pushNotifyEventList.clear();
        pushNotifyEventList.addAll(updateList);

        return true;
    }

    /**
     * An event is written only for report types starting with one of the listed prefixes and only
     * when the timestamp is not "-1". Any other report type, or a "-1" timestamp, returns false,
     * and so does a push that has no report type or no timestamp. Prefix matching means suffixed
     * variants of these types also qualify.
     */
    public boolean isNeedWriteEventList(String reportType, String timeStamp) {
        boolean ret = false;
        if (reportType == null || timeStamp == null)
            return ret;
        if (reportType.startsWith("CameraEvent") ||
            reportType.startsWith("PosEvent") ||
            reportType.startsWith("IvsEvent") ||
            reportType.startsWith("IOEvent1") ||
            reportType.startsWith("EdgeEvent") ||
            reportType.startsWith("CompoundEvent")) {
            // The match is by prefix and exact string: "IOEvent10" with timestamp "12345" returns
            // true, while "IOEvent2" returns false.
            if (timeStamp.compareTo("-1") != 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Both static flags are set even when no navigation follows. Nothing starts if no activity is
     * registered or the current one is already ServerListActivity. FLAG_ACTIVITY_CLEAR_TOP
     * finishes the activities above an existing ServerListActivity in the task. Clearing
     * currentActivity afterwards makes a second call, before a new activity registers, do nothing.
     */
    public static void popToRootActivity(int errorcode) {
        popToRootView = true;
        Toolkit.isSingleView = false;
        if (!(currentActivity instanceof ServerListActivity) && (currentActivity != null)) {
            Intent intent = new Intent(currentActivity, ServerListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(errorcode > 0)
                intent.putExtra("Errorcode", errorcode);
            currentActivity.startActivity(intent);
            NuApplication.setCurrentActivity(null);
        }
    }

    public static void setCurrentActivity(android.app.Activity activity) {
        currentActivity = activity;
    }

    /** Return the current Activity. */
    public android.app.Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Clears only when the given activity is the one registered, so an older activity being torn
     * down cannot wipe the reference a newer one has already set.
     */
    public void resetCurrentActivity(android.app.Activity activity) {
        if ((currentActivity != null) && currentActivity.equals(activity))
            NuApplication.setCurrentActivity(null);
    }

    /**
     * Uses the registered activity as the context for starting P2pAlertService, so an activity
     * must be registered before this is called.
     */
    public static void popAlertDialog()
    {
        Intent i = new Intent(NuApplication.currentActivity, P2pAlertService.class);
        NuApplication.currentActivity.startService(i);
    }

    public static void setEventListActivity(PushNotificationEventsActivity activity) {
        eventlistActivity = activity;
    }

    public PushNotificationEventsActivity getEventlistActivity() {
        return eventlistActivity;
    }

    /**
     * The helper references are read and written under the application instance's lock, so a
     * thread that sets a helper and one that reads it use the same monitor.
     */
    public final synchronized ServerHelper getServerHelper() {
        return serverHelperThread;
    }

    public final synchronized void setServerHelper(ServerHelper helper) {
        serverHelperThread = helper;
    }

    public final synchronized MyViewServerHelper getMyViewServerHelper() {
        return myViewServerHelperThread;
    }

    public final synchronized void setMyViewServerHelper(MyViewServerHelper helper) {
        myViewServerHelperThread = helper;
    }

    /**
     * Built with the application context, so the queue lasts as long as the process rather than
     * any one activity.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Both overloads add the request as it is to the queue, creating the queue on first use.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Volley cancels every queued request whose tag equals the one given; before the queue exists
     * there is nothing to cancel, so the call does nothing.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    @Override
    public void onTerminate()
    {
    }
}
