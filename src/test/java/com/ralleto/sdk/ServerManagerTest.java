package com.ralleto.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralleto.sdk.ServerManager.NpServerType;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

	@Test
	public void loginListsTheCamerasOfTheServer() {
		ServerManager manager = new ServerManager();
		assertEquals(0, manager.ConnectServerLite(NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", 5150, "admin", "admin"));

		NpDeviceGroup group = new NpDeviceGroup();
		manager.GetCameraDeviceList(group);
		assertEquals(4, group.camera.size());
		NpDevice lobby = group.camera.get(0);
		assertEquals("Lobby", lobby.name);
		assertEquals(1, lobby.sensorList.size());
		assertEquals(1, lobby.ptzList.size());
		assertEquals(2, lobby.digitalOutputs.size());

		StringBuilder id = new StringBuilder();
		assertEquals(0, manager.GetServerIdentification(id));
		assertEquals("NVR-OFFICE-01", id.toString());
	}

	@Test
	public void loginIsRefusedForAWrongPasswordOrAnotherKindOfServer() {
		ServerManager manager = new ServerManager();
		assertEquals(NpDefine.RESULT_USER_ERROR,
				manager.ConnectServerLite(NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", 5150, "admin", "wrong"));
		// Toolkit.login tries the kinds in turn: a CRYSTAL server refuses a MainConsole log-in.
		assertEquals(NpDefine.RESULT_FAILED,
				manager.ConnectServerLite(NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.3", 5150, "admin", "admin"));
		assertEquals(NpDefine.RESULT_SOCKET_ERROR,
				manager.ConnectServerLite(NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.9", 5150, "admin", "admin"));
	}

	@Test
	public void crystalServerListsItsRecordingServersAndTheirCameras() {
		ServerManager manager = new ServerManager();
		assertEquals(0, manager.ConnectServerLite(NpServerType.CRYSTAL, "127.0.0.3", 5150, "admin", "admin"));
		NpServerList list = new NpServerList();
		manager.GetRecordingServerList(list);
		assertEquals(2, list.m_list.size());
		assertEquals("Recording B", list.m_list.get(1).m_name);

		NpDeviceGroupExt group = new NpDeviceGroupExt();
		assertEquals(0, manager.GetCameraDeviceList(group, list.m_list.get(1).m_id));
		assertEquals(2, group.camera.size());
		assertEquals(8, group.camera.get(0).id.centralID);
	}
}
