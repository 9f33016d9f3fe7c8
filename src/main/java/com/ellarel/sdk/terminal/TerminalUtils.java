/*
 * Saves and reads string preferences in the Eclipse instance scope, all under the one node named
 * by NODE_TERMINAL; the connection dialog uses it to remember the last chosen port between
 * sessions.
 */
package com.ellarel.sdk.terminal;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Utility to read and store a preference value
 *
 */
public class TerminalUtils {
	private static final String pluginString = "com.sdk"; //$NON-NLS-1$
	/**
	 * The two parts are joined with no separator, so the node is named "com.sdkterminal".
	 */
	public static final String NODE_TERMINAL = pluginString+"terminal";
	public static final String SERIALPORT_KEY = "Last selected port:"; //$NON-NLS-1$
	
	public TerminalUtils() {
		// Nothing
	}
	
	public static void setGlobalValue(String key, String Value) {
		IEclipsePreferences myScope = InstanceScope.INSTANCE.getNode(NODE_TERMINAL);
		myScope.put(key, Value);
		try {
			// flush writes the node to storage right away; on failure the error is only printed
			// and the value stays in the in-memory node.
			myScope.flush();
		} catch (BackingStoreException e) {			
			e.printStackTrace();
		}
	}
	
	public static String getGlobalString(String key, String defaultValue) {
		IEclipsePreferences myScope = InstanceScope.INSTANCE.getNode(NODE_TERMINAL);		
		// Returns defaultValue when the key has never been set.
		return myScope.get(key, defaultValue);
	}
}
