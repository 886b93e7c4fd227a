/*
 * Describes one sensor stream profile. The profile starts null and the text fields start as empty
 * strings.
 */
package com.ralleto.sdk;

public class NpSensorProfile {
    public NpDefine.NpStreamProfile profile;
    public String frameRate;
    public String bitrate;
    public String resolution;
    public String codec;
    public String quality;
    
    public NpSensorProfile(){
    	profile = null;
    	frameRate = new String("");
    	bitrate = new String("");
    	resolution = new String("");
    	codec = new String ("");
    	quality = new String(""); 
    }
}
