/*
 * Gathers serial settings in a modal JFace dialog. createDialogArea fills combos for the port
 * (from jssc's current port list, prefilled with the last used port from TerminalUtils) and the
 * baud rate, and a collapsible section with data bits, stop bits, parity, flow control and a
 * timeout field. okPressed turns the chosen text into port, rate, data bits, stop bits and parity
 * fields before the dialog closes, and the getters return those fields. Callers must read them
 * only after open() returns OK; until then they hold null, 0 or the zero char.
 */
package com.ellarel.sdk.terminal;

import jssc.SerialPortList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Dialog for choosing the serial port and baud rate  for
 * a serial connection 
 */

public class SerialConnectionDialog extends Dialog {	

	private ComboViewer SerialPorts;
	private ComboViewer BaudRate;
	/**
	 * Null until OK is pressed; the view checks the OK return before using it.
	 */
	private String SelectedPort;
	private int SelectedRate;
	private ComboViewer dataBit;
	private ComboViewer stopBits;
	private ComboViewer parity;
	private ComboViewer flowCtl;
	private Text timeTxt;

	private int selectedDataBit;
	private float selectedStopBit;
	/**
	 * Holds only the first letter of the chosen parity label.
	 */
	private char selectedParity;
		
	/**
	 * Constructor
	 */
    protected SerialConnectionDialog(Shell parentShell) {		
        super(parentShell);		
    }
    
    /**
     * Create the dialog box
     * @param parent The parent Composite
     */
    protected Control createDialogArea(Composite parent) {
    	// The dialog area gets two columns with 8-pixel side margins; the group and the section
    	// below each span both columns.
    	org.eclipse.swt.layout.GridLayout layout = new org.eclipse.swt.layout.GridLayout();
        layout.numColumns = 2;
        layout.marginLeft = 8;
        layout.marginRight = 8;
        parent.setLayout(layout);
        parent.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true));

        // Basic settings group
        Group basicGroup = new Group(parent, SWT.NONE);
        basicGroup.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
        org.eclipse.swt.layout.GridData gridData = new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true);
        gridData.horizontalSpan = 2;
        basicGroup.setLayoutData(gridData);
        basicGroup.setText("Basic Settings");
       

        // Serial Port selection combo box
        Label portLabel = new Label(basicGroup, SWT.NONE);
        portLabel.setText("Port:");
        // DROP_DOWN without READ_ONLY lets the user type a port name that is not listed. On first
        // use the saved value is empty, and the view skips connecting when the port text is empty.
        SerialPorts = new ComboViewer(basicGroup, SWT.DROP_DOWN);
        gridData = new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, false);
        // widthHint gives the port combo a 75-pixel preferred width, so it does not shrink to fit
        // short names.
        gridData.widthHint = 75;
        SerialPorts.getControl().setLayoutData(gridData);
        SerialPorts.setContentProvider(new ArrayContentProvider());
        SerialPorts.setLabelProvider(new LabelProvider());
        // The list is read once, when the dialog is built; ports plugged in later appear only the
        // next time the dialog opens.
        SerialPorts.setInput(getAllPorts());
        SerialPorts.getCombo().setText(TerminalUtils.getGlobalString(TerminalUtils.SERIALPORT_KEY, ""));
        
        // Baud rate
        Label baudRateLabel = new Label(basicGroup, SWT.NONE);        
        baudRateLabel.setText("Baud Rate:");
        // READ_ONLY limits the text to the listed rates, so Integer.parseInt in okPressed always
        // gets a number such as 115200.
        BaudRate = new ComboViewer (basicGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        BaudRate.getControl().setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, false));
        BaudRate.setContentProvider(new ArrayContentProvider());
        BaudRate.setLabelProvider(new LabelProvider());
        BaudRate.setInput(new String[]{ "115200", "57600", "38400", "31250", "28800", "19200", "14400", "9600", "4800", "2400", "1200", "300" });
        BaudRate.getCombo().setText("115200");
               
        // Advanced Setting section
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        parent.addDisposeListener(e -> toolkit.dispose());
        // TWISTIE adds the expand/collapse toggle and TITLE_BAR gives the section a shaded
        // heading.
        Section advanceSection = toolkit.createSection(parent, Section.DESCRIPTION | ExpandableComposite.TWISTIE |ExpandableComposite.TITLE_BAR);
        advanceSection.setText("Advance Settings");
        advanceSection.setEnabled(true);
        // The section reuses the dialog area's layout object; the variable is pointed at a new
        // GridLayout before the client is set up, so configuring the client does not change the
        // area's layout.
        advanceSection.setLayout(layout);
        // Starts expanded, so the advanced fields are visible without clicking the toggle.
        advanceSection.setExpanded(true);
        gridData = new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true);
        gridData.horizontalSpan = 2;
        advanceSection.setLayoutData(gridData);

        Composite client = toolkit.createComposite(advanceSection, SWT.WRAP);
        layout = new org.eclipse.swt.layout.GridLayout();
        layout.numColumns = 2;
        client.setLayout(layout);

        Label dataBitsLabel = new Label(client, SWT.NONE);
        dataBitsLabel.setText("Data Bits:");
        // Read-only, so parseInt in okPressed gets one of 5, 6, 7 or 8.
        dataBit = new ComboViewer(client, SWT.DROP_DOWN | SWT.READ_ONLY);
        dataBit.getControl().setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true));
        dataBit.setContentProvider(new ArrayContentProvider());
        dataBit.setInput(new String[]{ "5", "6", "7", "8"});
        dataBit.getCombo().setText("8");
        
        // Combo box for choosing Stop bits in advance settings section.
        Label stopBitsLabel = new Label(client, SWT.NONE);
        stopBitsLabel.setText("Stop Bits:");
        // "1.5" parses to 1.5f, which is exact in binary, so the wrapper's comparison with 1.5
        // matches and picks STOPBITS_1_5; "2" gives 2.0f and STOPBITS_2, and "1" falls through to
        // the default STOPBITS_1.
        stopBits = new ComboViewer(client, SWT.DROP_DOWN | SWT.READ_ONLY); 
        stopBits.getControl().setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true));
        stopBits.setContentProvider(new ArrayContentProvider());        										
        stopBits.setInput(new String[]{ "1", "1.5", "2"});
        stopBits.getCombo().setText("1");
        
        // Combo box for choosing Parity in advance   settings section.
        Label parityLabel = new Label(client, SWT.NONE);
        parityLabel.setText("Parity:");
        parity = new ComboViewer (client, SWT.DROP_DOWN | SWT.READ_ONLY); 
        parity.getControl().setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true));
        parity.setContentProvider(new ArrayContentProvider());        										
        // Only the first letter is passed on: N, E, O, M or S. The wrapper maps E, O, M and S, and
        // every other letter becomes parity 0.
        parity.setInput(new String[]{ "None", "Even", "Odd", "Mark", "Space" });
        parity.getCombo().setText("None");
        
        // Combo box for choosing flow control.
        Label flowCtlLabel = new Label(client, SWT.NONE);
        flowCtlLabel.setText("Flow Control:");
        flowCtl = new ComboViewer (client, SWT.DROP_DOWN | SWT.READ_ONLY); 
        flowCtl.getControl().setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true));
        flowCtl.setContentProvider(new ArrayContentProvider());        										
        flowCtl.setInput(new String[]{ "None", "RTS/CTS", "Xon/Xoff"});
        flowCtl.getCombo().setText("None");
        
        Label timeOutLabel = new Label(client, SWT.NONE);
        timeOutLabel.setText("Timeout (sec):");
        timeTxt = new Text(client, SWT.BORDER);
        timeTxt.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.NONE, true, true));
        // The client becomes the section's content only after all its controls exist; collapsing
        // the section hides them.
        advanceSection.setClient(client);
        advanceSection.addExpansionListener(new ExpansionAdapter() {
          public void expansionStateChanged(ExpansionEvent e) {
            // Redraws the dialog area after the section opens or closes.
            parent.redraw();
          }
        });
        return parent;
    }    
    
    /**
     * Retrieve a list of available ports
     * @return
     */
    private String[] getAllPorts() {	    	
    	// jssc returns the names of the serial ports it finds on the system at this moment.
    	return SerialPortList.getPortNames();
    }
    
    /**
     * Set the control title
     * @param shell The serial connection window shell
     */
    protected void configureShell(Shell shell) {
    	super.configureShell(shell);
    	shell.setText("Connect to serial port");
    }

    /**
     * Load the selected information
     *
     * {@link Dialog#okPressed()}
     */
    protected void okPressed() {
    	// Every value is read here, while the widgets still exist; super.okPressed closes the
    	// dialog and disposes them, so reading after it would be too late.
    	SelectedRate = Integer.parseInt(BaudRate.getCombo().getText());
        SelectedPort = SerialPorts.getCombo().getText();
        // Store the last selected port
        TerminalUtils.setGlobalValue(TerminalUtils.SERIALPORT_KEY, SerialPorts.getCombo().getText());    
        
        selectedDataBit = Integer.parseInt(dataBit.getCombo().getText());
    	selectedStopBit = Float.parseFloat(stopBits.getCombo().getText());    	
    	// The parity combo is read-only and every label is non-empty, so there is always a first
    	// character: "Odd" becomes 'O'.
    	selectedParity = parity.getCombo().getText().charAt(0);
    	
        // Sets the OK return code that the caller checks, then closes the dialog.
        super.okPressed();
    }
    
    /*
     * Return the selected data bit for this serial connection
     */
    public int getDataBit (){
    	return selectedDataBit;
    }
    
    /*
     * Return the selected stop bit for this serial connection
     */
    public float getStopBits (){ 
    	return selectedStopBit;
    }
    
    /*
     * Return the selected parity bit for this serial connection
     */
    public char getParity () {
    	return selectedParity;
    }
    
    /**
     * Get the serial port to connect
     * @return
     */
    public String getSerialPort() {
    	// Null if the dialog was cancelled; otherwise the combo text, which may be empty or a
    	// typed name.
    	return SelectedPort;
    }
    
    /**
     * Get the baud rate to connect
     * @return
     */
    public int getBaudRate() {
    	return SelectedRate;
    }
}
