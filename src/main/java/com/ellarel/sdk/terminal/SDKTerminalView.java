/*
 * Runs one serial terminal inside an Eclipse view. The toolbar's add action opens
 * SerialConnectionDialog, and connectSerial builds a SerialPortWrapper from the dialog's choices,
 * registers a SerialPortListener on it, records the pair in mySerialConnections and makes the
 * wrapper the current port in connectedPort. Bytes the wrapper receives reach reportActivity
 * through the listener, which posts them to the UI thread, and reportActivity appends them to
 * readOutputText. Enter in writeText and the Send button write the typed line to the current port;
 * the remove action unregisters and closes it, and dispose closes it when the view goes away.
 * createPartControl must run first, because it builds the widgets and actions that every other
 * method uses.
 */
package com.ellarel.sdk.terminal;

import java.util.HashMap;
import java.util.Map;

import jssc.SerialPortException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view for one serial terminal. Received data goes to readOutputText, and typed lines go
 * to the port held in connectedPort. mySerialConnections maps each wrapper this view opened to the
 * listener registered on it.
 */
public class SDKTerminalView extends ViewPart {
	private Action connectToSerialPortAction;
	private Action disconnectSerialPortAction;
	private Action clearConsoleAction;

	Text writeText;
	StyledText readOutputText;
	private ComboViewer mySerialPorts;
	ComboViewer mySendPostFix;

	private Button writeButton;
	private Button resetButton;
	private Button clearButton;

	/**
	 * A map of the jssc Connections, and their listeners
	 */
	protected Map<SerialPortWrapper, SerialPortListener> mySerialConnections = new HashMap<SerialPortWrapper, SerialPortListener>();

	protected int myLastUsedIndex;

	/**
	 * Whether to pin the scroll at the bottom.
	 */
	protected boolean myAutoScroll;
	private Label portConnDataLabel;
	private Composite parent;
	/**
	 * Label text shown while no port is current; the disconnect action puts it back after closing
	 * a port.
	 */
	private String portConnectedMsg = "Click on + button to add a port to the terminal.";
	/**
	 * The port that Send and Enter write to, and that disconnect and dispose close; null when none
	 * is current.
	 */
	private SerialPortWrapper connectedPort;

	/**
	 * Builds a three-column grid: the status label and the output area each span all three
	 * columns, and the bottom row holds the input box, Send and Clear, one column each.
	 */
	public void createPartControl(Composite parent) {
		this.parent=parent;
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.ellarel.sdk.docs.user.sdk_terminal_view");		
		parent.setLayout(new GridLayout());
		// Zero margins let the inner composite fill the view without an extra border around it.
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight=0;
		gl.marginWidth=0;
		Composite fTop = new Composite(parent, SWT.NONE);
		fTop.setLayout(gl);
		fTop.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		getSite().setSelectionProvider(mySerialPorts);
		GridData theGriddata = new GridData(SWT.FILL, SWT.CENTER, true, false);
		theGriddata.horizontalSpan = 3;
		theGriddata.verticalSpan = 2;
		portConnDataLabel = new Label(fTop, SWT.FILL);
		portConnDataLabel.setLayoutData(theGriddata);
		portConnDataLabel.setText(portConnectedMsg);
		portConnDataLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
		readOutputText = new StyledText(fTop, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		theGriddata = new GridData(SWT.FILL, SWT.FILL, true, true);
		theGriddata.horizontalSpan = 3;
		theGriddata.verticalSpan = 3;
		readOutputText.setLayoutData(theGriddata);
		readOutputText.setEditable(false);
		readOutputText.setDoubleClickEnabled(true);
		readOutputText.setText("");
		// Runs on every change to the output, whether an append or a clear, and makes the last
		// line the topmost visible one; with 40 lines the top index becomes 39, so the newest data
		// stays in view.
		readOutputText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				readOutputText.setTopIndex(readOutputText.getLineCount() - 1);				
			}
			
		});
		theGriddata = new GridData(SWT.FILL, SWT.CENTER, true, false);
		theGriddata.horizontalSpan = 1;
		theGriddata.verticalSpan = 2;
		writeText = new Text(fTop,  SWT.SINGLE | SWT.BORDER);		
		writeText.setLayoutData(theGriddata);
		
		writeText.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				// SWT.CR is Enter. If no port is current, the typed text stays in the box and
				// nothing is sent.
				if (e.keyCode == SWT.CR && getConnectedSerialPort() !=null){
					// The wrapper's write sends the text's bytes followed by a carriage return,
					// and returns false when the port is gone or jssc throws; the box is cleared
					// only on success, so failed text stays for another try.
					if (getConnectedSerialPort().write(writeText.getText(), "\n\r"))
						writeText.setText("");
				}
			}
		});
		// NO_FOCUS keeps focus in the input box when the button is clicked.
		writeButton = new Button(fTop, SWT.NO_FOCUS);
		writeButton.setText("Send");
		theGriddata = new GridData(SWT.END, SWT.CENTER, false, false);
		theGriddata.horizontalSpan = 1;
		theGriddata.verticalSpan = 2;
		writeButton.setLayoutData(theGriddata);
		
		writeButton.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Focus goes back to the input box before sending, so the user can type the next
				// line at once.
				writeText.setFocus();
				if (getConnectedSerialPort() != null){
					if (getConnectedSerialPort().write(writeText.getText(), "\n\r"))
						writeText.setText("");
				}		
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {				
			}			
		});
		writeButton.setEnabled(true);
		clearButton = new Button(fTop, SWT.NO_FOCUS);
		clearButton.setText("Clear");
		theGriddata = new GridData(SWT.END, SWT.CENTER, false, false);
		theGriddata.horizontalSpan = 1;
		theGriddata.verticalSpan = 2;
		clearButton.setLayoutData(theGriddata);
		clearButton.addSelectionListener(new SelectionListener(){
			@Override
			public void widgetSelected(SelectionEvent e) {				
				// Clearing fires the Modify listener as well; the button stays disabled until
				// reportActivity appends text again.
				readOutputText.setText("");				
				clearButton.setEnabled (false);
				writeText.setFocus();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {				
			}			
		});
		clearButton.setEnabled (true);
		// makeActions must come before contributeToActionBars, because fillLocalToolBar adds the
		// three action fields, which stay null until makeActions assigns them.
		makeActions();
		contributeToActionBars();
	}

	@Override
	public void setFocus() {
		writeText.setFocus();
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(connectToSerialPortAction);
		manager.add(disconnectSerialPortAction);
		manager.add(clearConsoleAction);
	}

	/**
	 * Appends the text message to the output window. Must be called on the UI thread.
	 *
	 * @param stInfo
	 */
	public void reportActivity(String stInfo) {
		// Callers off the UI thread go through SerialPortListener, which posts each call with
		// asyncExec, so appends arrive in the order the listener received them.
		readOutputText.append(stInfo);
		if(myAutoScroll) {
			readOutputText.setSelection(readOutputText.getCharCount());
		}
		// Keeps Clear enabled exactly while the output holds some text.
		clearButton.setEnabled (!readOutputText.getText().isEmpty());
	}
	
	// Returns the connected serial port wrapper if one exists. Otherwise, returns null
	SerialPortWrapper getConnectedSerialPort() {
		return connectedPort;
	}
	
	private void makeActions() {		
		connectToSerialPortAction = new Action() {
			public void run() {									
				SerialConnectionDialog serDialog= new SerialConnectionDialog(parent.getShell());
			    int open = serDialog.open();
			    // The OK check comes first: on Cancel, okPressed never ran and getSerialPort still
			    // returns null, so the && keeps isEmpty from being called on null. An empty port
			    // name also skips connecting.
			    if (open == Window.OK && !serDialog.getSerialPort().isEmpty()) {			    	  
			    		// The dialog's values go in the order connectSerial declares them: port,
			    		// rate, data bits, stop bits, parity.
			    		connectSerial(serDialog.getSerialPort(), serDialog.getBaudRate(), serDialog.getDataBit(), serDialog.getStopBits(), serDialog.getParity());			    		
			    }	
			}
		};		
		connectToSerialPortAction.setText("Connect to serial port");
		connectToSerialPortAction.setToolTipText("Connect to serial port.");
		connectToSerialPortAction
				.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
						.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));

		disconnectSerialPortAction = new Action() {
			public void run() {				
				SerialPortWrapper serialPort = getConnectedSerialPort();				
				if (serialPort != null) {
					// The listener is looked up and removed before dispose, so the wrapper's own
					// "Disconnect of port" message, which dispose sends to its consumers, no
					// longer reaches this view.
					SerialPortListener theListener = mySerialConnections.get(serialPort);
					mySerialConnections.remove(serialPort);
					serialPort.removeListener(theListener);
					// Only dispose depends on isConnected. The label reset and clearing the current
					// port run whenever a port was current.
					if (serialPort.isConnected())
						serialPort.dispose();
						portConnDataLabel.setText(portConnectedMsg);
					setSerialPort(null);
				}
			}
		};
		disconnectSerialPortAction.setText("Disconnect from serial port");
		disconnectSerialPortAction
				.setToolTipText("Remove a serial port from the monitor.");
		disconnectSerialPortAction
				.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
						.getImageDescriptor(ISharedImages.IMG_ELCL_REMOVE));
		// Toolbar counterpart of the Clear button; it empties the output, which the Modify
		// listener also sees.
		clearConsoleAction = new Action() {
			public void run() {
				readOutputText.setText("");
			}
		};
		clearConsoleAction.setText("Clear Console");
		clearConsoleAction.setToolTipText("Clear Console.");
		clearConsoleAction
				.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
						.getImageDescriptor(ISharedImages.IMG_ETOOL_CLEAR));
	}
	
	/**
	 * Connect to a serial port
	 * @param comPort
	 * @param baudRate
	 * @param dataBits
	 * @param stopBits
	 * @param parity
	 */
	public void connectSerial(String comPort, int baudRate, int dataBits, float stopBits, char parity) {			
		// Opening happens inside the wrapper's constructor. A failed open does not throw there: it
		// leaves connectionMsg set and the wrapper unconnected, which the next two checks handle.
		SerialPortWrapper newSerialPort = null;
		try {
			newSerialPort = new SerialPortWrapper(comPort, baudRate, stopBits, dataBits, parity);
			// connectionMsg is non-empty only after a failed open: "Already connected" when jssc
			// reports the port busy, "Nothing found" for every other error. The early return then
			// leaves any previously current port current.
			if (!newSerialPort.connectionMsg.isEmpty())
				reportActivity(newSerialPort.connectionMsg);
			if (!newSerialPort.isConnected())
				return;
			// The listener is attached before the greeting is sent through it; event posts with
			// asyncExec, so the greeting appears after this method returns.
			SerialPortListener portListener = new SerialPortListener(this, 0);
			newSerialPort.addListener(portListener);
			portListener.event(System.getProperty("line.separator")
					+ "Connected to " + comPort +" at " + baudRate
					+ System.getProperty("line.separator"));
			
			// A port that was current before is closed as Disconnect does, so only one stays open.
			disconnectSerialPortAction.run();
			// Add to the map of managed connection
			mySerialConnections.put(newSerialPort, portListener);						
			// Runs after the old port was closed by the disconnect action, which acted on
			// connectedPort while it still held the old wrapper; the new one is not yet current.
			// With COM3 current and COM4 chosen, COM3 is unregistered and closed, then COM4 is
			// mapped and made current. The parity shown is the wrapper's numeric jssc constant,
			// not the letter.
			portConnDataLabel.setText("Connected to: Serial (  " + newSerialPort.getPortName() + ", " +  newSerialPort.getRate() + ", " +
					   							 newSerialPort.getParity() + ", " + newSerialPort.getDatabits() + " )");
			// The new wrapper becomes the target of Send and Enter.
			setSerialPort(newSerialPort);
		} catch (SerialPortException e) {
			// The failure is only printed to the console and nothing appears in the view; the
			// current port is left unchanged.
			e.printStackTrace();
		} 
	}
	
	private void setSerialPort (SerialPortWrapper serialPort) { 
		connectedPort = serialPort;
	}
	
	public void ComboSerialChanged() {
		writeButton.setEnabled ( mySerialPorts.toString().length() > 0 );
		resetButton.setEnabled ( mySerialPorts.toString().length() > 0 );
		parent.getShell().setDefaultButton(writeButton);				
	}	
	
	/**
	 * Only an open current port is closed here; a port that failed or was already closed is
	 * skipped.
	 */
	@Override
	public void dispose() {		
		SerialPortWrapper serialPort = getConnectedSerialPort();
		if (serialPort !=null && serialPort.isConnected())
			serialPort.dispose();		
		super.dispose();		
	} 
}
