package com.ralleto.sdk;

/**
 * Receiver of the events of an NpID-based event subscription (EventSubscribe).
 */
public interface EventHandle {
}
