/*
 * Integer result codes returned by SDK calls, plus two enums that map stream profiles and pixel
 * formats to integer codes.
 */
package com.ralleto.sdk;

   public class NpDefine {

	   
	   /**
	    * LiveViewPlayer's attach methods treat only this value as success and undo the attach on
	    * any other value.
	    */
	   public final static int RESULT_OK = 0;
	   public final static int RESULT_CLI_FAULT = 1;
	   public final static int RESULT_SVR_FAULT = 2;		//server internal fault
	   public final static int RESULT_USER_ERROR = 3;
	   public final static int RESULT_FAILED = 4;
	   public final static int RESULT_NO_METHOD = 5;
	   public final static int RESULT_NO_DATA = 6;
	   public final static int RESULT_SOCKET_ERROR = 7;
	   public final static int RESULT_INVALID_ARGUMENT = 8;
	   public final static int RESULT_FATAL_ERROR = 9;
	   

	   public enum NpStreamProfile {NORMAL(0), ORIGINAL(1), LOW(2), MINIMUM(3);

	   		/**
	   		 * The initial 1 is always overwritten by the constructor.
	   		 */
	   		private int code = 1;
	   		
	   		NpStreamProfile(int code) {
	   			this.code = code;
	   		}
	   		public int GetCode() {
	   			return this.code;
	   		}}
	   
	   /**
	    * LiveViewPlayer sends code 0 when no format is given, the same code as YUV420P.
	    */
	   public enum NpPixelFormat {YUV420P(0), RGB24(1), BGR24(2);

	   		private int code = 1;
	   		
	   		NpPixelFormat(int code) {
	   			this.code = code;
	   		}

	   		public int GetCode() {
	   			return this.code;
	   		}}
}
