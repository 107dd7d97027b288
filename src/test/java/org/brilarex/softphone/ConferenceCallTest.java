/*
 * Runs ConferenceServer as a separate JVM on a free UDP port and collects its printed lines, one
 * line per SIP request and answer. Each test opens MainFrame or the applet against it and then
 * checks two things: the server's log, through saw, and the window's private label and button,
 * read by reflection. Both checks poll through until, at 100 ms steps for up to about twenty
 * seconds. The @Before step must finish before any phone starts, because the port and the home
 * folder it sets are read afterwards.
 */
package org.brilarex.softphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two jobs against the stand-in conference server (stubs/ConferenceServer.java), started with room 3000. */
public class ConferenceCallTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private Process server;
	private final List<String> lines = new CopyOnWriteArrayList<String>();
	private int port;
	private MainFrame frame;

	@Before
	public void startServer() throws Exception {
		// This is set before any MainFrame exists, so Util.getHomeDir and getConfDir resolve into
		// the temporary folder; the first test reads peers.xml from there.
		System.setProperty("user.home", home.getRoot().getPath());
		// Port 0 lets the system pick a free UDP port; the socket is closed again at once so the
		// server can bind that number.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		// The server is started from its source file with the port, the password "secret" and the
		// single room 3000; stderr is merged so its stack traces reach lines too.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConferenceServer.java",
				"" + port, "secret", "3000").redirectErrorStream(true).start();
		// This reader thread appends while the test thread scans the list, which is why lines is a
		// CopyOnWriteArrayList.
		new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(lines::add)).start();
		// Waiting for the startup line ensures the server socket is bound before the phone sends
		// its first REGISTER.
		assertTrue(saw("conference server on"));
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	@Test
	public void desktopWindowRegistersCallsTheRoomAndHangsUpWithItsButton() throws Exception {
		open("secret", "3000", "alice");
		// The first REGISTER is logged with 401 Unauthorized because it carries no Authorization;
		// only the retry with the digest logs 200 OK.
		assertTrue(saw("REGISTER sip:127.0.0.1 from alice -> 200 OK"));
		assertTrue(saw("INVITE sip:3000@127.0.0.1 from alice -> 200 OK"));
		assertTrue(until(() -> "Ringing ...".equals(label().getText()) && button().isEnabled()));
		// The window wrote its settings under the temporary home, so the four values passed to
		// open must appear here, with the proxy gaining a sip: prefix.
		String conf = new String(Files.readAllBytes(Paths.get(Util.getConfDir(), "peers.xml")), "UTF-8");
		assertTrue(conf, conf.contains("<userPart>alice<") && conf.contains("<domain>127.0.0.1<")
				&& conf.contains("<password>secret<") && conf.contains("<outboundProxy>sip:127.0.0.1:" + port + "<"));
		button().doClick();
		assertTrue(saw("BYE sip:3000@127.0.0.1:" + port + " from alice -> 200 OK"));
		// The frame stops being displayable once it is disposed.
		assertTrue(until(() -> !frame.isDisplayable()));
	}

	@Test
	public void roomClosingShowsRemoteHangup() throws Exception {
		open("secret", "3000", "bob");
		assertTrue(saw("ACK sip:3000@127.0.0.1:" + port + " from bob"));
		// A newline on the server's stdin wakes closeRoomsOnInput, which sends bob a BYE with CSeq
		// "1 BYE".
		server.getOutputStream().write('\n');
		server.getOutputStream().flush();
		assertTrue(until(() -> "Remote Hangup ...".equals(label().getText())));
		// The server prints this when bob's SIP/2.0 200 OK to its BYE arrives; that answer also
		// stops its resends.
		assertTrue(saw("answered 200 OK to 1 BYE"));
	}

	@Test
	public void wrongPasswordIsForbiddenAndNothingIsCalled() throws Exception {
		open("wrong", "3000", "carol");
		assertTrue(saw("REGISTER sip:127.0.0.1 from carol -> 403 Forbidden"));
		// Proving that something does not happen needs a fixed wait; two seconds are allowed for
		// any INVITE to show up in lines.
		Thread.sleep(2000);
		assertFalse(button().isEnabled());
		assertFalse(lines.toString(), lines.toString().contains("INVITE"));
	}

	@Test
	public void roomNotServedShowsTheError() throws Exception {
		// The server serves only room 3000, so an INVITE to 900 gets 404 and the window should
		// show an error text.
		open("secret", "900", "dave");
		assertTrue(until(() -> label().getText().startsWith("ERROR ...")));
		assertTrue(saw("INVITE sip:900@127.0.0.1 from dave -> 404 Not Found"));
	}

	@Test
	public void webPageSoftphoneCallsRoom3000AndTerminates() throws Exception {
		// These properties are set before init, so they are already in place when the applet reads
		// its settings.
		System.setProperty("softphone.domain", "127.0.0.1");
		System.setProperty("softphone.outboundProxy", "127.0.0.1:" + port);
		LicoSoftphoneApplet applet = new LicoSoftphoneApplet();
		applet.init();
		applet.getSoftPhone().call("erin");
		assertTrue(saw("INVITE sip:3000@127.0.0.1 from erin -> 200 OK"));
		assertTrue(saw("ACK sip:3000@127.0.0.1:" + port + " from erin"));
		applet.getSoftPhone().terminate();
		assertTrue(saw("BYE sip:3000@127.0.0.1:" + port + " from erin -> 200 OK"));
	}

	/** Opens the window as MainFrame.main does but for its width, with the outbound proxy written without its sip: prefix. */
	private void open(String password, String room, String user) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame = new MainFrame("127.0.0.1:" + port, password, "127.0.0.1", room, user, false);
			frame.pack();
			frame.setVisible(true);
		});
	}

	/**
	 * The check succeeds as soon as any collected server line contains text; earlier lines count
	 * too, since lines is never cleared within a test.
	 */
	private boolean saw(String text) throws InterruptedException {
		return until(() -> lines.stream().anyMatch(line -> line.contains(text)));
	}

	private static boolean until(BooleanSupplier condition) throws InterruptedException {
		// The limit is 200 polls at 100 ms, about twenty seconds. The condition is evaluated once
		// more after the loop, so a result that turns true on the last sleep still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	private JLabel label() {
		return (JLabel) field("infoField");
	}

	private JButton button() {
		return (JButton) field("callEndButton");
	}

	/**
	 * MainFrame's fields are private, so they are read through reflection. A missing field name
	 * fails the test as an AssertionError rather than a checked exception.
	 */
	private Object field(String name) {
		try {
			java.lang.reflect.Field field = MainFrame.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(frame);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
