package com.ellarel.sdk.terminal;

import org.eclipse.swt.widgets.Display;

/**
 * Passes events to the view. This has to pass events to the UI Thread before it can update the text box in the view
 */
public class SerialPortListener implements IListener {
			
	/**
	 * Runs on the serial event thread and hands each text to the view on the UI thread.
	 */
	SDKTerminalView termView;
	
	/**
	 * Constructor
	 */
	public SerialPortListener(SDKTerminalView termView, Object obj) {
		this.termView = termView;
	}
	
	@Override
	public void event(final String data) {
		// asyncExec queues the update on the UI thread, which reportActivity requires. Exceptions
		// there are swallowed, for example when the view's widgets are already disposed.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				try{
					 termView.reportActivity(data);
				}
				catch (Exception e) {} // Ignore		
			}
			
		});
	}
	
	@Override
	public void message(byte bytes[]) {		
		// Bytes are decoded with the platform default charset.
		event(new String (bytes));
	}

	@Override
	public void dispose() {
		
	}
}
