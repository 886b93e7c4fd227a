/*
 * Tracks a player's state as an enum value, starting at STOP.
 */
package com.ralleto.sdk;

public class NpPlayerState {

	private NpPlayerStateType type;
    public NpPlayerState(){
    	type = NpPlayerStateType.STOP;
    }
    
    public void setType(NpPlayerStateType _type) {
        type = _type;
    }

    public NpPlayerStateType getType() {
        return type;
    }
    
    /**
     * The codes are 0, 1 and 2 in declaration order. No lookup from a code back to a constant is
     * provided.
     */
    public enum NpPlayerStateType
    {
    	STOP(0),
    	PASUE(1),
    	RUNNING(2);
    	
        private NpPlayerStateType(int code)
        {
            this.code = code;
        }
        
    	private int code;
    	public int GetCode()
        {
        	return code;
        }
    }
}
