package com.ralleto.sdk;

/**
 * Receiver of the events of an NpIDExt-based event subscription (EventSubscribeExt): the occurrence
 * time (year, 0-based month, day, hour, minute, second, millisecond), the event id, the source
 * (centralID, localID), the auxiliary code and the description.
 */
public interface EventHandleExt {
	/**
	 * month is 0-based, as in java.util.Calendar, so add 1 before showing it.
	 */
	void onEventArrival(int year, int month, int day, int hour, int minute, int second, int millisecond,
			int eventId, long sourceCentralID, long sourceLocalID, String auxiliaryCode, String description);
}
