/*
 * Drives the SDK Terminal view as a user would, against socat pseudo-terminal pairs, and checks
 * its output text, label, buttons and connected port wrapper. Two socat processes are started once
 * for all tests. A daemon thread reads the device end into a shared buffer, and a stream writes to
 * that end to play the device. Each test opens the view in the active workbench page and hides it
 * afterwards. The connect helper arms a display timer before running the connect action, and the
 * timer fills in and confirms the dialog that the action opens.
 */
package com.ellarel.sdk.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jssc.SerialPort;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Opens the SDK Terminal view as the workbench does and drives its toolbar actions and the real
 * dialog against a socat pseudo-terminal pair: the view connects to end B, the test plays the
 * device on end A.
 */
class SDKTerminalViewTest {
	static final String NO_PORT_MSG = "Click on + button to add a port to the terminal.";
	static Process socat, otherSocat;
	static String port, otherPort;
	static FileOutputStream device;
	/**
	 * A StringBuffer is used because its methods are synchronized: the reader thread appends while
	 * the test thread reads.
	 */
	static StringBuffer received = new StringBuffer();

	/**
	 * Display.getCurrent() returns the display of the calling thread only, so the tests must run
	 * on the UI thread.
	 */
	Display display = Display.getCurrent();
	IWorkbenchPage page;
	SDKTerminalView view;

	@BeforeAll
	static void startDevice() throws Exception {
		Path dir = Files.createTempDirectory("pty");
		Path end = dir.resolve("A");
		port = dir.resolve("B").toString();
		otherPort = dir.resolve("D").toString();
		// A and B form one pair and C and D another. Only A is opened by the test, and B and D are
		// the ports the view connects to.
		socat = pair(end.toString(), port);
		otherSocat = pair(dir.resolve("C").toString(), otherPort);
		device = new FileOutputStream(end.toFile());
		FileInputStream in = new FileInputStream(end.toFile());
		Thread reader = new Thread(() -> {
			try {
				// Each byte is cast straight to a char, so only single-byte text is compared
				// correctly. A read of -1 ends the loop.
				for (int b; (b = in.read()) >= 0;)
					received.append((char) b);
			} catch (IOException e) {
				// the pair is gone
			}
		});
		// The thread is a daemon so that its blocking read does not keep the JVM alive after the
		// tests.
		reader.setDaemon(true);
		reader.start();
	}

	static Process pair(String end, String other) throws Exception {
		// With raw and echo=0, bytes pass through unchanged and are not echoed back to the writer.
		// inheritIO sends socat's own output to the test console.
		Process process = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + other)
				.inheritIO().start();
		// The links exist only after socat has made both ptys, so the loop polls every 50 ms
		// before anything opens them.
		while (!Files.exists(Path.of(end)) || !Files.exists(Path.of(other)))
			Thread.sleep(50);
		return process;
	}

	@AfterAll
	static void stopDevice() {
		socat.destroy();
		otherSocat.destroy();
	}

	@BeforeEach
	void openView() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		view = (SDKTerminalView) page.showView("com.ellarel.sdk.terminal.SDKTerminalView");
		// Clearing the buffer keeps bytes from an earlier test from matching this test's
		// expectations.
		received.setLength(0);
	}

	@AfterEach
	void closeView() {
		page.hideView(view);
	}

	@Test
	void viewShowsControlsAndToolbar() {
		// The later helpers rely on this child order: label, output, input, Send, Clear.
		Control[] controls = view.readOutputText.getParent().getChildren();
		assertEquals(NO_PORT_MSG, ((Label) controls[0]).getText());
		assertSame(view.readOutputText, controls[1]);
		assertSame(view.writeText, controls[2]);
		assertEquals("Send", ((Button) controls[3]).getText());
		assertEquals("Clear", ((Button) controls[4]).getText());
		assertTrue(view.readOutputText.isVisible());
		List<String> actions = new ArrayList<String>();
		// The cast assumes every toolbar item is an ActionContributionItem.
		for (IContributionItem item : toolBar().getItems())
			actions.add(((ActionContributionItem) item).getAction().getText());
		assertEquals(List.of("Connect to serial port", "Disconnect from serial port", "Clear Console"), actions);
	}

	@Test
	void connectShowsPortAndRate() {
		connect(port, "1", "None");
		// The connection message is polled for, not asserted at once.
		waitFor(() -> view.readOutputText.getText().contains("Connected to " + port + " at 9600"));
		assertEquals("Connected to: Serial (  " + port + ", 9600, 0, 8 )", label().getText());
		assertTrue(view.getConnectedSerialPort().isConnected());
	}

	@Test
	void deviceOutputAppears() throws IOException {
		connect(port, "1", "None");
		device.write("hello from device".getBytes());
		waitFor(() -> view.readOutputText.getText().contains("hello from device"));
	}

	@Test
	void sendAndEnterWriteLineWithCr() {
		connect(port, "1", "None");
		view.writeText.setText("ping");
		button("Send").notifyListeners(SWT.Selection, new Event());
		assertEquals("", view.writeText.getText());
		view.writeText.setText("pong");
		view.writeText.notifyListeners(SWT.KeyDown, enter());
		assertEquals("", view.writeText.getText());
		// The Send button and the Enter key each write the line followed by a carriage return and
		// then empty the input.
		waitFor(() -> received.toString().equals("ping\rpong\r"));
	}

	@Test
	void disconnectClosesPortAndResetsLabel() {
		connect(port, "1", "None");
		SerialPortWrapper wrapper = view.getConnectedSerialPort();
		action("Disconnect from serial port");
		assertFalse(wrapper.isConnected());
		assertTrue(wrapper.consumers.isEmpty());
		assertEquals(NO_PORT_MSG, label().getText());
		assertNull(view.getConnectedSerialPort());
		view.writeText.setText("stays");
		view.writeText.notifyListeners(SWT.KeyDown, enter());
		// With no port connected, Enter leaves the input untouched.
		assertEquals("stays", view.writeText.getText());
	}

	@Test
	void connectingAgainClosesEarlierPort() {
		connect(port, "1", "None");
		SerialPortWrapper first = view.getConnectedSerialPort();
		connect(otherPort, "1", "None");
		assertFalse(first.isConnected());
		assertTrue(first.consumers.isEmpty());
		assertEquals(otherPort, view.getConnectedSerialPort().getPortName());
	}

	@Test
	void closingViewClosesPort() {
		connect(port, "1", "None");
		SerialPortWrapper wrapper = view.getConnectedSerialPort();
		page.hideView(view);
		assertFalse(wrapper.isConnected());
	}

	@Test
	void failedConnectsLeaveNoPort() {
		// An empty port name writes nothing to the output, while an unknown path reports that
		// nothing was found.
		connect("", "1", "None");
		assertEquals("", view.readOutputText.getText());
		connect("/dev/no-such-port", "1", "None");
		assertEquals("Nothing found at port: /dev/no-such-port", view.readOutputText.getText());
		assertNull(view.getConnectedSerialPort());
		view.writeText.setText("stays");
		button("Send").notifyListeners(SWT.Selection, new Event());
		view.writeText.notifyListeners(SWT.KeyDown, enter());
		assertEquals("stays", view.writeText.getText());
	}

	@Test
	void parityAndStopBitsReachJssc() {
		// Row i of choices gives the parity and stop-bits text, and row i of expected gives the
		// matching jssc constants. Each pass disconnects so that the next pass starts with no
		// port.
		String[][] choices = { { "None", "1" }, { "Even", "1.5" }, { "Odd", "2" }, { "Mark", "1" }, { "Space", "2" } };
		int[][] expected = { { SerialPort.PARITY_NONE, SerialPort.STOPBITS_1 },
				{ SerialPort.PARITY_EVEN, SerialPort.STOPBITS_1_5 }, { SerialPort.PARITY_ODD, SerialPort.STOPBITS_2 },
				{ SerialPort.PARITY_MARK, SerialPort.STOPBITS_1 }, { SerialPort.PARITY_SPACE, SerialPort.STOPBITS_2 } };
		for (int i = 0; i < choices.length; i++) {
			connect(port, choices[i][1], choices[i][0]);
			SerialPortWrapper wrapper = view.getConnectedSerialPort();
			assertTrue(wrapper.isConnected(), wrapper.connectionMsg);
			assertEquals(expected[i][0], wrapper.getParity(), choices[i][0]);
			assertEquals(expected[i][1], wrapper.stopbits, choices[i][1]);
			action("Disconnect from serial port");
		}
	}

	@Test
	void clearButtonAndActionEmptyOutput() {
		Button clear = button("Clear");
		view.reportActivity("first");
		clear.notifyListeners(SWT.Selection, new Event());
		assertEquals("", view.readOutputText.getText());
		// Clear is disabled once the output is empty, and new activity enables it again.
		assertFalse(clear.getEnabled());
		view.reportActivity("second");
		assertTrue(clear.getEnabled());
		action("Clear Console");
		assertEquals("", view.readOutputText.getText());
	}

	@Test
	void dialogStartsWithLastPort() throws IOException {
		connect("/dev/last-port", "1", "None");
		Path prefs = Path.of(Platform.getInstanceLocation().getURL().getPath(),
				".metadata/.plugins/org.eclipse.core.runtime/.settings/com.sdkterminal.prefs");
		// The port is saved even though nothing exists at that path.
		assertTrue(Files.readString(prefs).contains("/dev/last-port"));
		// An empty name then connects nothing, and the helper returns the saved port the dialog
		// started with.
		assertEquals("/dev/last-port", connect("", "1", "None"));
	}

	/**
	 * Runs "Connect to serial port" and, while its dialog is modal, sets Port, Baud Rate 9600, Stop
	 * Bits and Parity, then presses OK. Returns what the Port box started with.
	 */
	String connect(String portName, String stopBits, String parity) {
		// The array lets the anonymous Runnable hand its result back to this method.
		String[] shown = new String[1];
		// The timer fires while the dialog's event loop runs. It looks for the shell whose data is
		// the dialog and re-arms itself every 50 ms until it finds one.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.getData() instanceof SerialConnectionDialog dialog) {
						// The combos are found depth first. Index 0 is the port, 1 the baud rate,
						// 3 the stop bits and 4 the parity. Index 2 is left as it is.
						List<Combo> combos = combos(shell, new ArrayList<Combo>());
						shown[0] = combos.get(0).getText();
						combos.get(0).setText(portName);
						combos.get(1).setText("9600");
						combos.get(3).setText(stopBits);
						combos.get(4).setText(parity);
						dialog.okPressed();
						return;
					}
				display.timerExec(50, this);
			}
		});
		// The timer is armed before the action runs, so it is pending when the dialog opens.
		action("Connect to serial port");
		return shown[0];
	}

	/**
	 * Searches the tree depth first, adding each Combo to found in visiting order, and returns
	 * that same list.
	 */
	static List<Combo> combos(Composite parent, List<Combo> found) {
		for (Control control : parent.getChildren())
			if (control instanceof Combo combo)
				found.add(combo);
			else if (control instanceof Composite composite)
				combos(composite, found);
		return found;
	}

	IToolBarManager toolBar() {
		return view.getViewSite().getActionBars().getToolBarManager();
	}

	void action(String text) {
		for (IContributionItem item : toolBar().getItems())
			if (((ActionContributionItem) item).getAction().getText().equals(text))
				((ActionContributionItem) item).getAction().run();
	}

	Label label() {
		return (Label) view.readOutputText.getParent().getChildren()[0];
	}

	Button button(String text) {
		for (Control control : view.readOutputText.getParent().getChildren())
			if (control instanceof Button button && button.getText().equals(text))
				return button;
		// Returns null if the view has no button with that text.
		return null;
	}

	static Event enter() {
		Event event = new Event();
		// Key code 13 is carriage return (SWT.CR).
		event.keyCode = 13;
		return event;
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		// When no event is pending, readAndDispatch returns false and the thread yields. Polling
		// stops once the condition holds or after 5000 ms.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.yield();
		// The condition is checked again, so a timeout fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
