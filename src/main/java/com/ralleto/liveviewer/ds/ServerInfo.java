/*
 * Serializable record of how to reach one server: host and ports, login, peer-to-peer login, push
 * setting, connection type, server id, type code and ODM name. The no-argument constructor is
 * protected, so code outside this package and its subclasses builds one by copying another
 * ServerInfo. The only setters are for the push flag, server id, type and ODM name.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

public class ServerInfo implements Serializable {
	
	private static final long serialVersionUID = -436347241063462190L;

	/**
	 * Codes kept in serverType; zero means the type is not known, which is also what a newly built
	 * object holds until a type is set.
	 */
	public static final int ServerTypeIsNotKnown = 0;
	public static final int ServerTypeIsMainConsole = 1;
	public static final int ServerTypeIsTitan = 2;
	public static final int ServerTypeIsMini = 3;
	public static final int ServerTypeIsSolo = 4;
	public static final int ServerTypeIsCrystal = 5;

	protected String name;
	protected String host;
	protected int port;
	protected String userName;
	protected String password;
	protected String p2pServerId;
	protected String p2pServerName;
	protected String p2pUserName;
	protected String p2pUserPasswd;
	protected boolean pushNotificationEnable;
	protected int connectionType;
	protected int playBackPort;
	protected String serverId;
	protected int serverType;
	/**
	 * Unlike the other fields this one is private, so subclasses reach it only through
	 * setServerOdmName and getServerOdmName.
	 */
	private String odmName_;
	
	
	protected ServerInfo() {
	}
	
	/**
	 * Copies all fifteen fields through their getters; the values are primitives or immutable
	 * strings, so later changes to either object do not show in the other.
	 */
	public ServerInfo(ServerInfo info) {
		name = info.getName();
		host = info.getHost();
		port = info.getPort();
		userName = info.getUserName();
		password = info.getPassword();
		p2pServerId = info.getP2pServerId();
		p2pServerName = info.getP2pServerName();
		p2pUserName = info.getP2pUserName();
		p2pUserPasswd = info.getP2pUserPasswd();
		pushNotificationEnable = info.getPushNotificationEnable();
		connectionType = info.getConnectionType();
		playBackPort = info.getPlaybackPort();
		serverId = info.getServerId();
		serverType = info.getServerType();
		odmName_ = info.getServerOdmName();
	}
	
	public final String getName() {
		return name;
	}
	public final String getHost() {
		return host;
	}
	public final int getPort() {
		return port;
	}
	public final String getUserName() {
		return userName;
	}
	public final String getPassword() {
		return password;
	}
	public final boolean getPushNotificationEnable()
	{
		return pushNotificationEnable;
	}
	public final void setPushNotificationEnable(boolean flag)
	{
		pushNotificationEnable = flag;
	}
	public final int getConnectionType() {
		return connectionType;
	}

	public final String getP2pServerId() {
		return p2pServerId;
	}
	public final String getP2pServerName() {
		return p2pServerName;
	}
	public final String getP2pUserName() {
		return p2pUserName;
	}
	public final String getP2pUserPasswd() {
		return p2pUserPasswd;
	}
	
	public final int getPlaybackPort(){
		return playBackPort;
	}

	public final String getServerId() {
		return serverId;
	}
	public final void setServerId(String id) {
		serverId = id;
	}
	
	public final int getServerType() {
		return serverType;
	}
	/**
	 * Not final, unlike most accessors here, so a subclass may override it; any int is stored, not
	 * only the listed type codes.
	 */
	public void setServerType(int type) {
		serverType = type;
	}
	
	public void setServerOdmName(String name) {
		odmName_ = name;
	}
	
	public String getServerOdmName() {
		return odmName_;
	}

}
