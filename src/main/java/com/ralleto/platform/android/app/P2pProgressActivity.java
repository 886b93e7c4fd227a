/*
 * Shows a horizontal progress dialog while it starts a peer-to-peer tunnel to the server picked by
 * the "ServerIndex" extra, probes the device's web port to learn and possibly lower its MTU, then
 * logs in through the tunnel and opens the camera list. The work runs on a background thread
 * started by p2pConnection. The P2P library reports stages through a callback that stores
 * p2pStatus and posts to progressHandler, which updates the dialog on the main thread. Failures go
 * to ServerLoginFail, which either counts a retry in the shared Toolkit.p2pReConnectionTimes and
 * restarts p2pConnection, or shows MyAlertDialogFragment for a final error. The retry count, MTU
 * size, NAT type and login flags are shared with other screens through Toolkit static fields.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.NuP2p;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class P2pProgressActivity extends Activity {
    private static final String defaultMacAddress = "1A:DC:5C:8E:15:7B";

    /**
     * progressHandler compares p2pStatus, which the library callback sets, against these stage
     * values; any other value only advances the bar.
     */
    private static final int p2pStart = 0;
    private static final int p2pAuthenticate = 1;
    private static final int p2pConnect = 2;
    private static final int p2pConnectTunnel = 3;
    private static final int p2pFinish = 4;

    /**
     * Codes passed to ServerLoginFail and reused as the dialog id in MyAlertDialogFragment. Only
     * ERROR_CANNOT_CONNECT_SERVER is retried automatically; the other three go straight to the
     * dialog.
     */
    private static final int ERROR_CANNOT_CONNECT_SERVER = 1;
    private static final int ERROR_SERVER_ID_ERROR = 2;
    private static final int ERROR_USERNAME_ERROR = 3;
    private static final int ERROR_NO_CAMERA = 4;

    /**
     * Return values of p2pMtuProcess. Login goes ahead only on success; on failure p2pMtuProcess
     * has already started a new attempt or reported the error itself.
     */
    private static final int MTU_PROCESS_SUCCESS = 1;
    private static final int MTU_PROCESS_FAIL = 2;

    /**
     * Written by the library callback and by the retry paths, and read by progressHandler on the
     * main thread.
     */
    private int p2pStatus = p2pAuthenticate;
    private boolean uiProgressFlag = true;

    private ProgressDialog m_progressdialog;

    /**
     * Counts cases where both the index page and the MTU query failed. p2pMtuProcess restarts the
     * connection for that case only while this is 0, so it restarts once until onCreate or a final
     * ServerLoginFail resets it.
     */
    private int getIndexPageAndMtuFailTimes = 0;

    private NuApplication app;
    private RemoteServer server;

    /**
     * Local end of the tunnel from GetP2pAddress. It is the host for both HTTP probes and for the
     * lite login.
     */
    private String localIpAddress = null;

    /**
     * Request code used when CameraListActivity is started with startActivityForResult.
     */
    public static final int RESULT_P2P_CONNECT_FAIL = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if screen rotation is enabled/disabled in settings.
        if (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            // Auto-rotation is off: lock to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.p2p_progress);

        // Resets the shared retry counter so each visit to this screen starts with a full set of
        // retries.
        Toolkit.p2pReConnectionTimes = 0;

        app = (NuApplication)this.getApplication();

        Intent intent = getIntent();
        // Falls back to index 0 when the extra is absent; the list lookup throws if the index is
        // out of range.
        int serverIndex = intent.getIntExtra("ServerIndex", 0);
        server = app.serverList.get(serverIndex);

        getIndexPageAndMtuFailTimes = 0;

        // The worker thread starts before the dialog is built. This works because progressHandler
        // runs on the main thread, which is busy in onCreate, so messages posted early are handled
        // only after m_progressdialog is assigned.
        p2pConnection();

        m_progressdialog = new ProgressDialog(this);

        // Not cancelable, so the back key cannot dismiss it. The cancel listener runs only if
        // cancel() is called on the dialog directly.
        m_progressdialog.setCancelable(false);
        m_progressdialog.setMessage("Starting...");
        m_progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_progressdialog.setProgress(0);
        m_progressdialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        System.exit(0);
                    }
                });

        // Each handler message adds 25, so four status updates fill the bar; ProgressBar clamps
        // any value above 100.
        m_progressdialog.setMax(100);
        m_progressdialog.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onResume and closes the dialog so it does not outlive
        // the window.
        app.resetCurrentActivity(this);
        m_progressdialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // (Re)set the current activity in the application singleton.
        NuApplication.setCurrentActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the portrait lock while paused; onCreate and onConfigurationChanged apply it again
        // when auto-rotation is off.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        app.resetCurrentActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rechecks the system setting on each configuration change, so a change to auto-rotation
        // made while this screen is open takes effect.
        if(Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 0){
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Holds the latest worker thread. Each p2pConnection call replaces it, and p2pLogin interrupts
     * it.
     */
    Thread loginthread;
    /**
     * Starts one attempt on a new thread: it stops any running P2P session, copies the license
     * asset to a file, starts the tunnel, checks the result and port, probes the MTU, then logs
     * in. Every failure is handed to ServerLoginFail.
     */
    public void p2pConnection(){
        loginthread = new Thread(new Runnable() {
            @Override
            public void run() {
                int startRet = 0;

                // Works with the >3 check in ServerLoginFail. Counts 0, 1 and 2 make real
                // attempts. At 3 this fails at once, and ServerLoginFail raises the count to 4 and
                // calls here again. At 4 it fails again, and ServerLoginFail shows the dialog
                // because 4 > 3.
                if(Toolkit.p2pReConnectionTimes > 2){
                    ServerLoginFail(ERROR_CANNOT_CONNECT_SERVER);
                    return;
                }

                // Stops the previous session so the new start does not run alongside it.
                if(server.P2pIsStart()){
                    server.P2pStop();
                }

                String licensePath = "";
                // A failed copy is swallowed, and the start goes ahead with the initial path.
                try {
                    licensePath = RemoteServer.writeAssetsFile(getApplicationContext(), "license");
                }catch (IOException e){}

                NuP2p.Input intput = new NuP2p.Input();
                // packageType 1 selects input type 0; any other package type selects 1.
                if(NuApplication.packageType == 1){
                    intput.type = 0;
                }else{
                    intput.type = 1;
                }
                intput.server_id = server.getP2pServerId();
                intput.license_path = licensePath;
                // The callback only records the status and posts an empty message, so every dialog
                // change happens on the handler's main thread.
                intput.callback = new NuP2p.StatusCallback() {
                    @Override
                    public void Run(int status) {
                        p2pStatus = status;
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                    }
                };
                startRet = server.P2pStart(intput);

                // Start codes 9 and 10 become a server-id error, which is not retried. Any other
                // nonzero code becomes a connection failure, which is retried.
                if(startRet == 9 || startRet == 10){
                    ServerLoginFail(ERROR_SERVER_ID_ERROR);
                    return;
                }else if(startRet != 0){
                    ServerLoginFail(ERROR_CANNOT_CONNECT_SERVER);
                    return;
                }else{
                    // A live-view port of 0 is treated as a tunnel that was not set up.
                    if(server.GetP2pLiveviewPort() == 0){
                        ServerLoginFail(ERROR_CANNOT_CONNECT_SERVER);
                        return;
                    }

                    // Only the relay case is written; other NAT types leave Toolkit.nattype as it
                    // was.
                    if(server.GetP2pNatType().compareTo("relay") == 0){
                        Toolkit.nattype = "relay";
                    }

                    localIpAddress = server.GetP2pAddress();
                    try {
                        // On MTU_PROCESS_FAIL nothing more happens on this thread, because
                        // p2pMtuProcess has already restarted or reported the error.
                        if (p2pMtuProcess() == MTU_PROCESS_SUCCESS) {
                            p2pLogin(server.GetP2pLiveviewPort());
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ServerLoginFail(ERROR_CANNOT_CONNECT_SERVER);
                    }
                }
            }
        });

        loginthread.start();
    }

    /**
     * Created as an instance field on the main thread, so it is bound to the main looper. Messages
     * carry no data, and the current p2pStatus is read when each one is handled. Example: start
     * gives 25, authenticate 50, connect 75, tunnel 100, and finish stays at 100.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (p2pStatus){
                case p2pStart:
                    // A restart sets the bar back to 0; the increment below then makes it 25.
                    m_progressdialog.setMessage(getResources().getString(R.string.msg_p2p_starting) + "...");
                    m_progressdialog.setProgress(0);
                    break;
                case p2pAuthenticate:
                    m_progressdialog.setMessage(getResources().getString(R.string.msg_p2p_authenticating) + "...");
                    break;
                case p2pConnect:
                    m_progressdialog.setMessage(getResources().getString(R.string.msg_connecting));
                    break;
                case p2pConnectTunnel:
                    m_progressdialog.setMessage(getResources().getString(R.string.msg_p2p_connecting_tunnel) + "...");
                    break;
                case p2pFinish:
                    m_progressdialog.setMessage(getResources().getString(R.string.msg_p2p_connecting_server) + "...");
                    break;
            }
            // Runs for every message, including status values not matched above.
            m_progressdialog.incrementProgressBy(25);
        }
    };

    /**
     * Called on the worker thread. It logs in at the tunnel address and port. On success it loads
     * device info, starts the streaming and event helpers, saves the config and opens the camera
     * list. On failure it maps the result code to a retryable or final error.
     */
    public void p2pLogin(int liveviewPort){
        loginthread.interrupt();

        // The position is taken now and passed to the camera list as ManageServerIndex.
        int index = app.serverList.indexOf(server);
        boolean bConnected = false;
        int connectResult = app.serverManager.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER,
                localIpAddress, liveviewPort, server.getP2pUserName(), server.getP2pUserPasswd());

        if (connectResult == NpDefine.RESULT_OK) {
            // Type 0 is replaced by 4 here; the success path below sets 4 again in every case.
            if(server.getServerType() == 0)
                server.setServerType(4);
            bConnected = true;
        }

        if (bConnected) {
            uiProgressFlag = false;
            Toolkit.isP2pConnection = true;

            NpDeviceGroup deviceGroup = new NpDeviceGroup();
            // Refreshes profile and I/O info, then fills deviceGroup with the camera list, which
            // is stored on the server object.
            app.serverManager.UpdateProfileInfo();
            app.serverManager.UpdateIODeviceInfo();
            app.serverManager.GetCameraDeviceList(deviceGroup);
            server.setNpDeviceGroup(deviceGroup);

            // If no camera stream can be set up, the session is disconnected first so it is not
            // left open, then the non-retryable ERROR_NO_CAMERA is shown.
            if (!server.initializeCameraStreamingHandle(-1, -1)) {
                app.serverManager.DisconnectServer();
                ServerLoginFail(ERROR_NO_CAMERA);
                return;
            }
            server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
            server.setServerHelper(new ServerHelper());
            server.getServerHelper().setRemoteServer(server);
            server.getServerHelper().start();
            server.initializeServerEventHandle(app);

            // The identification reported by the server replaces the stored id. It is also
            // published in Toolkit.currentLoggingServerId and then saved with the config.
            StringBuilder serverIdentification = new StringBuilder();
            app.serverManager.GetServerIdentification(serverIdentification);
            server.setServerId(serverIdentification.toString());
            Toolkit.currentLoggingServerId = server.getServerId();
            server.setServerType(4);
            app.saveConfig();

            Bundle bundle = new Bundle();
            final Intent intent = new Intent(this, CameraListActivity.class);
            bundle.putInt("RecordingServerIndex", -1);
            bundle.putInt("ManageServerIndex", index);
            intent.putExtras(bundle);
            // The activity starts on the UI thread, where the shared loginInProgress flag is also
            // cleared.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toolkit.loginInProgress = false;
                    startActivityForResult(intent, RESULT_P2P_CONNECT_FAIL);
                }
            });

            finish();
        } else {
            // User and invalid-argument results are shown as an account error without retry; any
            // other result is retried.
            if (connectResult == NpDefine.RESULT_USER_ERROR || connectResult == NpDefine.RESULT_INVALID_ARGUMENT) {
                ServerLoginFail(ERROR_USERNAME_ERROR);
            }else{
                ServerLoginFail(ERROR_CANNOT_CONNECT_SERVER);
            }
        }
    }

    /**
     * Usually called on the worker thread. A final outcome happens when the count exceeds 3 or the
     * code is one of the three non-retryable ones: both counters reset and the dialog is shown on
     * the UI thread. Otherwise the bar resets to the starting stage, the count goes up by one, and
     * a new thread starts.
     */
    public void ServerLoginFail(final int errorCode){
        if(Toolkit.p2pReConnectionTimes > 3 || errorCode == ERROR_SERVER_ID_ERROR ||
                errorCode == ERROR_USERNAME_ERROR || errorCode == ERROR_NO_CAMERA) {
            Toolkit.p2pReConnectionTimes = 0;
            getIndexPageAndMtuFailTimes = 0;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toolkit.loginInProgress = false;
                    MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(errorCode, P2pProgressActivity.this);
                    myAlertDialogFragment.show(getFragmentManager(), "dialog");
                }
            });
        }else{
            p2pStatus = p2pStart;
            progressHandler.sendMessage(progressHandler.obtainMessage());
            Toolkit.p2pReConnectionTimes++;
            p2pConnection();
        }
    }

    /**
     * Requests index.php, then the MTU query CGI, on the tunnel's web port. A body containing
     * "1500" records 1500; if the index page also failed, the device is set to 1440, the thread
     * waits, and the connection restarts. "1440" records 1440. Any other reply succeeds unless
     * this is the first case where both requests failed.
     */
    public int p2pMtuProcess() throws IOException{
        int result = MTU_PROCESS_SUCCESS;
        HttpParams httpParameters = new BasicHttpParams();
        // Connect timeout is 30 s and read timeout is 32 s, so one unresponsive request can block
        // the worker for about a minute.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 32000);
        HttpClient mtuClient = new DefaultHttpClient(httpParameters);

        // A web port of 0 is reported as a connection failure, and the login does not run.
        if(server.GetP2pWebPort() == 0) {
            ServerLoginFail(ERROR_CANNOT_CONNECT_SERVER);
            return MTU_PROCESS_FAIL;
        }

        boolean getIndexPageFail = false;
        String strIndexUrlHeader = "http://" + localIpAddress;
        strIndexUrlHeader += ":" + server.GetP2pWebPort();
        String strIndexUrl = strIndexUrlHeader + "/index.php";
        HttpResponse response = null;
        try {
        	HttpGet mHttpGet1 = new HttpGet(strIndexUrl);
        	response = mtuClient.execute(mHttpGet1);
        } catch(Exception e) {
        	e.printStackTrace();
        	getIndexPageFail = true;
        }
        
        // The index page counts as failed on an exception or on any status other than 200.
        if(!getIndexPageFail && response.getStatusLine().getStatusCode() != 200) {
        	getIndexPageFail = true;
        }
        // Closing the body frees the connection, which the default single-connection manager needs
        // before the same client sends the next request.
        if(response != null)  
        	response.getEntity().getContent().close();

        String strMtuUrlHeader = "http://" + localIpAddress;
        strMtuUrlHeader += ":" + server.GetP2pWebPort();
        String strMtuUrl = strMtuUrlHeader + "/cgi-bin/cgi_system?cmd=eznuuo&act=query";

        HttpResponse mHttpResponse = null;
        try{
            HttpGet mHttpGet = new HttpGet(strMtuUrl);
            mHttpResponse = mtuClient.execute(mHttpGet);
        }catch(Exception e){
            // If this is the first time both requests failed, the connection restarts and the
            // count becomes 1. On later double failures, or when only the query failed, the method
            // returns success and the login is still tried.
            if(getIndexPageFail && getIndexPageAndMtuFailTimes == 0){
                p2pStatus = p2pStart;
                progressHandler.sendMessage(progressHandler.obtainMessage());
                Toolkit.p2pReConnectionTimes++;
                p2pConnection();
                getIndexPageAndMtuFailTimes++;
                return MTU_PROCESS_FAIL;
            }else{
                return MTU_PROCESS_SUCCESS;
            }
        }

        HttpEntity mHttpEntity = mHttpResponse.getEntity();
        String mtuconnectTemp = null;
        // With no body the method returns success and Toolkit.p2pMtuSize is left unchanged.
        if (mHttpEntity != null) {
            mtuconnectTemp = EntityUtils.toString(mHttpEntity);
            mHttpResponse.getEntity().consumeContent();
        }else{
            return result;
        }

        if(mtuconnectTemp != null){
            // Substring test on the body. "1500" is checked first, so a body containing both
            // "1500" and "1440" records 1500.
            if(mtuconnectTemp.indexOf("1500") != -1) {
                Toolkit.p2pMtuSize = 1500;

                // The MTU is lowered only when the index page also failed. With the index page
                // working, 1500 is kept and the login goes ahead.
                if(getIndexPageFail){
                    mHttpResponse.getEntity().consumeContent();

                    // Lower the device MTU, then wait before reconnecting
                    String strConfigureMtuUrl = strMtuUrlHeader + "/cgi-bin/cgi_system?cmd=eznuuo&act=mtu&mtu_size=1440";
                    // Sent on the same client, which the consumeContent just above released.
                    HttpGet mHttpGet = new HttpGet(strConfigureMtuUrl);
                    mHttpResponse = mtuClient.execute(mHttpGet);
                    
            		try {
            			// Blocks the worker thread for 30 seconds before the restart. An interrupt
            			// ends the wait early and is only logged.
            			Thread.sleep(30000);
            		} catch (InterruptedException e) {
            			e.printStackTrace();
            		}

                    p2pStatus = p2pStart;
                    progressHandler.sendMessage(progressHandler.obtainMessage());
                    mHttpResponse.getEntity().consumeContent();
                    Toolkit.p2pReConnectionTimes++;
                    p2pConnection();

                    return MTU_PROCESS_FAIL;
                }
            }else if(mtuconnectTemp.indexOf("1440") != -1){
            	Toolkit.p2pMtuSize = 1440;
                return result;
            }else{
                // Neither value was found. This uses the same one-time restart rule as the failed
                // query above; otherwise the method falls through to success.
                if(getIndexPageFail && getIndexPageAndMtuFailTimes == 0){
                    p2pStatus = p2pStart;
                    progressHandler.sendMessage(progressHandler.obtainMessage());
                    Toolkit.p2pReConnectionTimes++;
                    p2pConnection();
                    getIndexPageAndMtuFailTimes++;
                    return MTU_PROCESS_FAIL;
                }
            }
        }

        return result;
    }

    /**
     * Shows the final error dialog chosen by the "id" argument. Its buttons act on the activity
     * passed to newInstance, which is kept in a field rather than in the arguments.
     */
    public static class MyAlertDialogFragment extends DialogFragment {
        private P2pProgressActivity mP2pProgressActivity;
        public static MyAlertDialogFragment newInstance(int id, P2pProgressActivity p2pProgressActivity) {
            MyAlertDialogFragment f = new MyAlertDialogFragment();
            f.mP2pProgressActivity = p2pProgressActivity;
            Bundle args = new Bundle();
            args.putInt("id", id);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int id = getArguments().getInt("id");
            Dialog dialog = null;

            switch(id) {
                case ERROR_CANNOT_CONNECT_SERVER:
                    // Retry resets the dialog text and bar and calls p2pConnection directly.
                    // ServerLoginFail has already reset the counter, so a full new cycle of
                    // attempts follows.
                    dialog = (new AlertDialog.Builder(mP2pProgressActivity))
                            .setTitle(R.string.msg_warning)
                            .setMessage(R.string.msg_p2p_server_not_available)
                            .setCancelable(false)
                            .setPositiveButton(R.string.msg_retry,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            mP2pProgressActivity.m_progressdialog.setMessage(getResources().getString(R.string.msg_p2p_starting) + "...");
                                            mP2pProgressActivity.m_progressdialog.setProgress(0);
                                            mP2pProgressActivity.p2pConnection();
                                        }
                                    })
                            .setNegativeButton(R.string.msg_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Cancel stops the P2P session and closes this screen.
                                            mP2pProgressActivity.server.P2pStop();
                                            mP2pProgressActivity.finish();
                                        }
                                    }
                            ).create();
                    break;
                case ERROR_SERVER_ID_ERROR:
                    dialog = (new AlertDialog.Builder(mP2pProgressActivity))
                            .setTitle(R.string.msg_warning)
                            .setMessage(getResources().getString(R.string.msg_p2p_id_not_available))
                            .setCancelable(false)
                            .setNegativeButton(R.string.msg_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Returns to the server list, clearing screens above
                                            // it, with EditServerInfo set to the position plus
                                            // one. Example: a server at position 2 sends 3.
                                            NuApplication.popToRootView = true;

                                            mP2pProgressActivity.server.P2pStop();

                                            Intent intent = new Intent(mP2pProgressActivity.getApplicationContext(),
                                                    ServerListActivity.class);
                                            Bundle bundle = new Bundle();
                                            int index = mP2pProgressActivity.app.serverList.indexOf(mP2pProgressActivity.server) + 1;
                                            bundle.putInt("EditServerInfo", index);
                                            intent.putExtras(bundle);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                            ).create();
                    break;
                case ERROR_USERNAME_ERROR:
                    dialog = (new AlertDialog.Builder(mP2pProgressActivity))
                            .setTitle(R.string.msg_warning)
                            .setMessage(getResources().getString(R.string.msg_p2p_account_not_available))
                            .setCancelable(false)
                            .setNegativeButton(R.string.msg_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Same handling as the server-id error: stop the
                                            // session and reopen the server list with
                                            // EditServerInfo set to the position plus one.
                                            NuApplication.popToRootView = true;

                                            mP2pProgressActivity.server.P2pStop();

                                            Intent intent = new Intent(mP2pProgressActivity.getApplicationContext(),
                                                    ServerListActivity.class);
                                            Bundle bundle = new Bundle();
                                            int index = mP2pProgressActivity.app.serverList.indexOf(mP2pProgressActivity.server) + 1;
                                            bundle.putInt("EditServerInfo", index);
                                            intent.putExtras(bundle);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                            ).create();
                    break;
                case ERROR_NO_CAMERA:
                    dialog = (new AlertDialog.Builder(mP2pProgressActivity))
                            .setTitle(R.string.msg_warning)
                            .setMessage(getResources().getString(R.string.msg_no_camera_connect))
                            .setCancelable(false)
                            .setNegativeButton(R.string.msg_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                            	// A logout failure is only logged, and navigation to
                                            	// the server list goes ahead with no extras.
                                            	mP2pProgressActivity.server.logout(mP2pProgressActivity.app);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            NuApplication.popToRootView = true;
                                            Intent intent = new Intent(mP2pProgressActivity.getApplicationContext(),
                                                    ServerListActivity.class);
                                            Bundle bundle = new Bundle();
                                            intent.putExtras(bundle);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }
                            ).create();
                    break;
            }

            // With setCancelable(false) on each builder, neither the back key nor a tap outside
            // dismisses the dialog; only its buttons do.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }

    /**
     * Uses matches(), so the whole string must be ASCII digits. Example: "123" gives true and
     * "12a" gives false.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * Apache SSLSocketFactory subclass whose sockets come from a TLS SSLContext instead of the
     * truststore passed to the superclass.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext mSSLContext = null;
        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            mSSLContext = SSLContext.getInstance("TLS");
            // No trust managers given: the platform's default trust checks the server certificate.
            mSSLContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return mSSLContext.getSocketFactory().createSocket();
        }

        /**
         * This overload layers TLS over an already connected socket, as the Apache connection code
         * does when tunneling through a proxy.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return mSSLContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        /**
         * Builds an HTTP/1.1, UTF-8 client with plain http on port 80 and this factory for https
         * on port 443, using a thread-safe connection manager. If any setup step throws, the error
         * is logged and a default client with library defaults is returned.
         */
        public static HttpClient createMyHttpClient() {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null input creates an empty keystore, which only meets the
                // superclass constructor's requirement.
                trustStore.load(null, null);

                SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                // Hostnames are checked with the library's browser-compatible rule.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

                return new DefaultHttpClient(ccm, params);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            return new DefaultHttpClient();
        }
    }
}
