package com.ellarel.sdk.terminal;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * This controls a connection to a RS232 port
 * 
 */
public class SerialPortWrapper implements SerialPortEventListener {
	
	/**
	 * Null until connect runs and after disconnect. When opening fails, it stays non-null but not
	 * opened.
	 */
	SerialPort serialPort;
		
	/**
	 * Received characters are only ever appended here.
	 */
	StringBuilder messages = new StringBuilder(); 	
	List<IListener> consumers = new ArrayList<IListener>();
	public String connectionMsg = "";
	int rate;
	int parity;
	int databits;
	int stopbits;
	String portName;
	
	// Getter
	public String getPortName () {
		return portName;
	}
		
	public SerialPortWrapper (){
	}	
	
	public int getRate() { 
		return rate;
	}
	
	public int getParity () {
		return parity;
	}
	
	public int getDatabits (){
		return databits;
	}
	
	/**
	 * Constructor
	 * @param name
	 * @param rate
	 * @throws SerialPortException
	 */
	public SerialPortWrapper(String name, int rate)  throws SerialPortException {
		this(name, rate, 1.0f, 8,'N');
	}
	
	/**
	 *
	 * @param name
	 * @param rate
	 * @param stopbits
	 * @param dataBits
	 * @param parity
	 * @throws SerialPortException
	 */
	public SerialPortWrapper(String name, int rate, float stopbits, int dataBits, char parity)  throws SerialPortException {
		
		// Holding there connection information for later use			
		this.portName = name;
		this.rate = rate;  
		
	 	// Get values for serial port parameter	 	
		this.parity = SerialPort.PARITY_NONE;
		if (parity == 'E') this.parity = SerialPort.PARITY_EVEN;
		if (parity == 'O') this.parity = SerialPort.PARITY_ODD;
		if (parity == 'M') this.parity = SerialPort.PARITY_MARK;
		if (parity == 'S') this.parity = SerialPort.PARITY_SPACE;
		
		this.stopbits = SerialPort.STOPBITS_1;
		if (stopbits == 1.5) this.stopbits = SerialPort.STOPBITS_1_5;
		if (stopbits == 2.0) this.stopbits = SerialPort.STOPBITS_2;
		
	 	this.databits = dataBits;
	  
		connect();		
	}
	
	/**
	 * Method reads data from serialPort for the optimal size of buffer
	 * @param serialPortEvent
	 */
    public void serialEvent(SerialPortEvent serialPortEvent) {        
        //If data is available
        if(serialPortEvent.getEventType() == SerialPortEvent.RXCHAR) {
            try {
                // Reads exactly the byte count the RXCHAR event reports.
                byte buffer[] = serialPort.readBytes(serialPortEvent.getEventValue());               
                for (byte b: buffer) {
                	// A byte cast to char sign-extends. For example, byte 0xFF becomes char
                	// 0xFFFF, not 0x00FF.
                	messages.append((char)b);
                }                                                
                //  do not assume it is a complete        
                // message at this point
                notifyConsumersOfEvent( new String(buffer));               
                return;
               
            }
            catch (SerialPortException ex) {
                ex.printStackTrace();
            }
        }        
    }
    
    /**
	 * Add a listener
	 */
	public void addListener(IListener consumer) {
		consumers.add(consumer);		
	}

	/**
	 * Remove a listener
	 */
	public void removeListener(IListener consumer) {
		if (consumer != null)
			consumers.remove(consumer);
	}
	
	/**
	 * Notify all registered listeners that an event has occurred.
	 *
	 */
	public void notifyView(String data) {
		for (IListener consumer: consumers) {
			consumer.event(data); 
				
		}				
	}
	
	/**
	 * Send a message to registered listeners in a platform correct manner.
	 *
	 */
	private void notifyConsumersOfEvent(String message) {
		if (consumers != null) {
			for (IListener consumer: consumers) {
				consumer.event(message);
			}
		}						
	}
	
	/**
	 * Write text to output.
	 * @param str
	 * @param LineEnd
	 * @return false if nothing could be written
	 */
	public boolean write (String str, String LineEnd) {
		// Only str is sent, encoded in the default charset. The byte-array write then adds the CR.
		return write (str.getBytes());
	}
	
	/**
	 * Write an array of bytes
	 * @param bytes
	 * @return false if there is no port or jssc threw
	 */
	public boolean write(byte[] bytes) {							
		if(serialPort != null) {
			try {
				serialPort.writeBytes(bytes);				
				// A CR is sent after every write.
				serialPort.writeByte((byte) '\r');
				serialPort.purgePort(65);
				return true;
			} catch (SerialPortException e) {				
				e.printStackTrace();
			}		
		}				
		return false;
	}
	/**
	 * Shut down the port.
	 *
	 */
	public void dispose() {
		// serialPort must be non-null here, and callers check isConnected first. Listeners get the
		// notice before the port closes.
		notifyConsumersOfEvent(System.getProperty("line.separator")+ "Disconnect of port " + serialPort.getPortName() + " executed" + System.getProperty("line.separator"));		
		disconnect();		 	
	}

	/**
	 * Disconnect the serial port
	 */
	public void disconnect(){						
		if(serialPort != null) {			
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {				
				e.printStackTrace();
			}		
			// The field is cleared even if closing threw, so a later connect opens a fresh port.
			serialPort = null;
		}								
	}
	
	/**
	 * Whether connected to the serial port
	 */
	public boolean isConnected() {
		 if (serialPort !=null && serialPort.isOpened())
			return true;
		else
			return false;
	}
	
	/**
	 * Connect the serial port with the specified parameters
	 */
	public void connect(){		
		// Does nothing while a port object exists, including one that failed to open.
		if ( serialPort == null)  {	
			serialPort = new SerialPort(this.portName);
			try {				
				serialPort.openPort();				
				serialPort.setParams(rate, databits, stopbits, parity);					
				serialPort.setEventsMask(SerialPort.MASK_CTS);				
				serialPort.addEventListener(this, SerialPort.MASK_RXCHAR | SerialPort.MASK_BREAK);					
			} catch (SerialPortException e) {				
				// On failure the port stays unopened, so isConnected is false. The message depends
				// on whether jssc reported the port as busy.
				if (e.getExceptionType().equalsIgnoreCase(SerialPortException.TYPE_PORT_BUSY))
					connectionMsg =  "Already connected to port: " + serialPort.getPortName();
				else
					connectionMsg = "Nothing found at port: " + serialPort.getPortName();
								
			}			
		}
	}	
}
