/*
 * Checks, against the stub NVR, a RemoteServer logged in the way the server list does it. Its
 * cameras come from the server's device list, and a camera session opens and closes through the
 * live-view player. Logging out ends every session and connection.
 */
package com.ralleto.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.stubs.nvr.Nvr;
import com.ralleto.util.Toolkit;

@RunWith(RobolectricTestRunner.class)
public class RemoteServerTest {

	@Test
	public void camerasComeFromTheDeviceListAndConnectThroughThePlayerUntilLogout() throws Exception {
		NuApplication app = (NuApplication) RuntimeEnvironment.getApplication();
		RemoteServer server = new RemoteServer();
		server.setServerInfo("Office", "127.0.0.1", 5150, 5160, "admin", "admin", 0, null, null, null, null, true, "9", 0);
		server.setNuApplication(app);
		app.serverList.add(server);
		// As ServerListActivity and its LoginThread.LoginIp join them.
		Toolkit.nuApp = app;
		assertTrue(Toolkit.login(app.serverManager, server));
		NpDeviceGroup group = new NpDeviceGroup();
		app.serverManager.GetCameraDeviceList(group);
		server.setNpDeviceGroup(group);
		server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
		assertTrue(server.initializeCameraStreamingHandle(-1, -1));
		// The stub server reports four cameras, and index 1 is Parking both in the streaming
		// handles and in the stub's own camera list.
		assertEquals(4, server.cameraSize());
		assertEquals("Parking", server.getCameraStreamingHandle(1).GetName());

		Nvr.Camera parking = Nvr.get().server("127.0.0.1").cameras.get(1);
		assertEquals(0, server.connectCamera(1));
		// Connecting opens exactly one session on the stub camera, and disconnecting removes it.
		assertEquals(1, Nvr.get().sessions(parking).size());
		assertEquals(0, server.disconnectCamera(1));
		assertEquals(0, Nvr.get().sessions(parking).size());

		server.connectCamera(0);
		server.logout(app);
		// A second logout must do no harm: isLogout still reads false, and the stub holds no
		// session or connection.
		server.logout(app);
		assertFalse(server.isLogout);
		assertTrue(Nvr.get().sessions.isEmpty());
		assertTrue(Nvr.get().connections.isEmpty());
	}
}
