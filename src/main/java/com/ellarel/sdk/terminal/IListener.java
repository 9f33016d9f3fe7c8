package com.ellarel.sdk.terminal;

/**
 * Provides an interface for listening to events. Views implement this interface to display the activity.
 *
 */
public interface IListener {	
		
	/**
	 * message to be displayed
	 * @param bytes
	 */
	void message(byte[] bytes);
	
	/**
	 * An event was fired while monitoring
	 * @param event
	 */
	void event(String event);
	
	/**
	 * The event dispatcher has been disposed - remove this listener
	 */
	void dispose();
}
