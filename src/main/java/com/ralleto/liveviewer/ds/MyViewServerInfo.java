/*
 * Holds one named view: the ids of the servers it draws on and the cameras it shows, kept
 * Serializable, with fields that are public as well as reachable through getters.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyViewServerInfo implements Serializable {
	
	private static final long serialVersionUID = -6421184935459757357L;
	
	public String m_viewName;
	public final String getName() {return m_viewName;}
	public void setName(String name) {this.m_viewName = name;} 
	
	public List<String> m_manageServerIdList;
	public final List<String> getServerIdList() {return m_manageServerIdList;}
	
	public List<MyViewCameraInfo> m_cameraList;
	public List<MyViewCameraInfo> getCameraList() {return m_cameraList;}
	
	
	/**
	 * Starts with two empty lists and a null name.
	 */
	public MyViewServerInfo() {
		m_manageServerIdList = new ArrayList<String>();
		m_cameraList = new ArrayList<MyViewCameraInfo>();
	}
	
	public MyViewServerInfo(String name,List<String> manageServerList,List<MyViewCameraInfo> cameraList) {
		m_viewName = name;
		m_manageServerIdList = manageServerList;
		m_cameraList = cameraList;
	}
	
	/**
	 * Shares the source's two lists rather than copying them, so adding to one object's list also
	 * changes the other's.
	 */
	public MyViewServerInfo(MyViewServerInfo info) {
		m_viewName = info.getName();
		m_manageServerIdList = info.getServerIdList();
		m_cameraList = info.getCameraList();
	}
	
}
