/*
 * Tests MainService and the OPEN screen together under Robolectric, with a StandInSensor
 * advertising and a real TCP port on the loopback. Each test binds the service, opens the screen
 * with port, baud rate and warning voltage extras, taps Connect and delivers the service's own
 * starts through Start, then plays a navigation app with a socket and a screen with a Messenger.
 * They check the configuration written to the sensor, the result handed back to the caller, the
 * lines served over TCP, register and unregister messages, disconnect reasons and when the process
 * exits.
 */
package net.ralrevo.datalinker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.ralrevo.stubs.Start;
import net.ralrevo.stubs.StandInSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * A heading notification the service must serve as $SRHDT,90.0,T.
	 */
	private static final String HEADING = "6e400005-b5a3-f393-e0a9-e50e24dcca9e 5a0001";
	/**
	 * A depth notification the service must serve as $SRDPT,12.3,-1.0.
	 */
	private static final String DEPTH = "6e40000a-b5a3-f393-e0a9-e50e24dcca9e 7b000000f6ff";

	private MainService service;
	private StandInSensor sensor;
	private int port;
	/**
	 * Message.obtain(msg) copies each message, because the looper recycles the original once
	 * handleMessage returns.
	 */
	private final ArrayList<Message> heard = new ArrayList<Message>();
	private final Messenger screen = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			heard.add(Message.obtain(msg));
		}
	});

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the OS pick a free port, which is then released so the service can bind it;
		// another process could take it in between.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		service = Start.bindService();
		// The sensor starts out holding 4800 baud and 8 V, so a connect with other settings has to
		// write them.
		sensor = new StandInSensor(new byte[] {0, 0, 0x12, (byte) 0xC0, 8});
		// Advertised before the screen opens, so a scan the screen starts reports it.
		sensor.advertise();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// opens the screen as a calling app would
	private OPEN open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OPEN.class)
				.putExtra("port", port).putExtra("baudrate", 9600).putExtra("warnvoltage", 11);
		OPEN open = Robolectric.buildActivity(OPEN.class, intent).setup().get();
		idle();
		return open;
	}

	private OPEN connect() {
		return connect(open());
	}

	// taps Connect
	private OPEN connect(OPEN open) {
		open.findViewById(R.id.btnConnect).performClick();
		idle();
		// Connect makes the service start itself; Robolectric only queues that start, so it is
		// delivered here.
		Start.deliverStarts(service);
		return open;
	}

	private void send(int what) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.replyTo = screen;
		// replyTo makes the service answer the test's screen Messenger; idle then runs both
		// handlers.
		service.mMessenger.send(msg);
		idle();
	}

	private Message last(int what) {
		for (int i = heard.size() - 1; i >= 0; i--) {
			if (heard.get(i).what == what) return heard.get(i);
		}
		return null;
	}

	// a navigation app attached to the TCP server
	private BufferedReader attach() throws Exception {
		// Retries up to 500 times, 10 ms apart, since the server thread may not be listening yet;
		// after connecting it waits until the service lists the client in output, so later lines
		// reach it.
		for (int i = 0; ; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				// A read blocks at most 5 s before throwing, so a missing line fails the test
				// instead of hanging it.
				socket.setSoTimeout(5000);
				while (service.output.size() == 0) Thread.sleep(10);
				return new BufferedReader(new InputStreamReader(socket.getInputStream()));
			} catch (IOException e) {
				if (i == 500) throw e;
				Thread.sleep(10);
			}
		}
	}

	private String disconnectReason() throws InterruptedException {
		// Polls up to 500 times, idling the looper each time because the reason comes from another
		// thread; throws NullPointerException if none arrives.
		for (int i = 0; i < 500 && last(MainService.RESPONSE_DISCONNECTED) == null; i++) {
			Thread.sleep(10);
			idle();
		}
		return last(MainService.RESPONSE_DISCONNECTED).getData().getString("message");
	}

	private void assertServerStopped() throws InterruptedException {
		service.serverThread.join(5000); // a closed server socket still accepts until its thread wakes
		try {
			// A refused connection throws, which is the expected outcome here.
			new Socket("127.0.0.1", port).close();
			fail("the TCP server still accepts");
		} catch (IOException expected) {
		}
	}

	/**
	 * A SecurityException subclass, so checkExit can throw it out of System.exit.
	 */
	private static class Exit extends SecurityException {
	}

	// runs the main looper for ms and tells whether the process asked to exit
	private static boolean exitsWithin(long ms) {
		// checkPermission allows everything else so Robolectric keeps working; only an exit is
		// turned into an Exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			// idleFor advances the looper clock and runs the posts that fall due, so an exit
			// posted with a delay shows up only once that much time has passed.
			shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
			return false;
		} catch (Exit e) {
			return true;
		} finally {
			// The manager is removed even when Exit is thrown, so later tests run without it.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void connectWritesConfigurationAndHandsTheAddressBack() throws Exception {
		OPEN open = connect();

		// 9600 = 0x2580 = 37 × 256 + 128, then 11 V, both from the extras in open().
		assertArrayEquals(new byte[] {0, 0, 0x25, (byte) 0x80, 11}, sensor.configuration());
		assertTrue(open.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
		Intent result = shadowOf(open).getResultIntent();
		assertEquals("127.0.0.1:" + port, result.getStringExtra("url"));
		// The message leads with the local address and port, followed by more text.
		assertTrue(result.getStringExtra("message").startsWith("Local: 127.0.0.1:" + port));
		assertEquals(StandInSensor.ADDRESS, result.getStringExtra("address"));
		assertEquals(StandInSensor.NAME, result.getStringExtra("name"));
		assertEquals(9600, result.getIntExtra("baudrate", 0));
		assertEquals(port, result.getIntExtra("port", 0));
		assertEquals(11, result.getIntExtra("warnvoltage", 0));

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("DataLinker", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(OPEN.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Fails unless the TCP server accepts a client after the connect.
		attach();
	}

	@Test
	public void aClearedWarningVoltageConnectsWithTheDefault() throws Exception {
		OPEN open = open();
		open.fldWarnVoltage.setText("");
		connect(open);

		assertTrue(open.isFinishing());
		// A cleared field falls back to 8 V in the result and in the written byte; the stored byte
		// was already 8, so only the value is checked.
		assertEquals(8, shadowOf(open).getResultIntent().getIntExtra("warnvoltage", 0));
		assertEquals(8, sensor.configuration()[4]);
	}

	@Test
	public void aFailedConnectShowsTheSettingsAgain() throws Exception {
		shadowOf(sensor.device).setGattConnectionInterceptor(gatt -> { }); // out of reach
		OPEN open = connect();
		sensor.lose();
		idle();

		assertEquals("Connect", ((Button) open.findViewById(R.id.btnConnect)).getText().toString());
		assertEquals(View.VISIBLE, open.viewConfiguration.getVisibility());
		// The reason shown ends with the word the service reports for a lost link.
		assertEquals("Disconnected: disconnected", open.fldStatus.getText().toString());
	}

	@Test
	public void servesSensorReadingsAsNmeaToTcpClientsAndScreens() throws Exception {
		connect();
		BufferedReader client = attach();
		send(MainService.REQUEST_REGISTER);

		sensor.notify(HEADING);
		sensor.notify(DEPTH);
		idle();

		// Lines arrive in notification order; the checksum may be any two upper-case hex digits.
		assertTrue(client.readLine().matches("\\$SRHDT,90\\.0,T\\*[0-9A-F]{2}"));
		assertTrue(client.readLine().matches("\\$SRDPT,12\\.3,-1\\.0\\*[0-9A-F]{2}"));
		String status = last(MainService.RESPONSE_DATA).getData().getString("message");
		assertTrue(status.contains("$SRHDT,90.0,T*"));
		assertTrue(status.contains("$SRDPT,12.3,-1.0*"));
		// The status text sent to the screen counts the attached TCP clients.
		assertTrue(status.contains("Clients: 1"));
	}

	@Test
	public void registerUnregisterAndDisconnect() throws Exception {
		connect();
		attach();

		send(MainService.REQUEST_REGISTER);
		// Registering is answered at once with RESPONSE_CONNECTED, the first message heard.
		assertEquals(MainService.RESPONSE_CONNECTED, heard.get(0).what);
		send(MainService.REQUEST_UNREGISTER);
		sensor.notify(HEADING);
		idle();
		// After unregistering, the heading reading sends the screen nothing, so only the first
		// message remains.
		assertEquals(1, heard.size());

		send(MainService.REQUEST_REGISTER);
		send(MainService.REQUEST_DISCONNECT);
		assertEquals("Disconnected: by user request",
				last(MainService.RESPONSE_DISCONNECTED).getData().getString("message"));
		assertTrue(shadowOf(sensor.gatt).isClosed());
		// Disconnecting must also stop the TCP server.
		assertServerStopped();
	}

	@Test
	public void killExitsAfterOneSecond() throws Exception {
		connect();
		send(MainService.REQUEST_KILL);
		assertFalse(exitsWithin(999));
		// The looper clock keeps running across both calls, so the exit falls due exactly 1000 ms
		// after the kill: not by 999 ms, by 1000.
		assertTrue(exitsWithin(1));
	}

	@Test
	public void closeExitsOnlyWithoutTcpClients() throws Exception {
		connect();
		attach();
		send(MainService.REQUEST_CLOSE);
		// With a TCP client in output, close does not exit even after 2 s.
		assertFalse(exitsWithin(2000));

		// Emptying output makes the service see no client, so the next close exits after 1000 ms.
		service.output.clear();
		send(MainService.REQUEST_CLOSE);
		assertFalse(exitsWithin(999));
		assertTrue(exitsWithin(1));
	}

	@Test
	public void losingTheSensorDisconnectsAndSaysWhy() throws Exception {
		connect();
		attach();
		send(MainService.REQUEST_REGISTER);

		sensor.lose();
		idle();
		assertEquals("Disconnected: disconnected",
				last(MainService.RESPONSE_DISCONNECTED).getData().getString("message"));
		assertServerStopped();
	}

	@Test
	public void aFailingTcpServerDisconnectsTheSensorAndSaysWhy() throws Exception {
		// Holding the port makes the service's server fail with BindException; registering first
		// lets the screen hear the disconnect.
		ServerSocket taken = new ServerSocket(port);
		try {
			send(MainService.REQUEST_REGISTER);
			connect();
			assertTrue(disconnectReason().contains("BindException"));
			assertTrue(shadowOf(sensor.gatt).isClosed());
		} finally {
			taken.close();
		}

		// Clears old messages so disconnectReason reads only the second failure.
		heard.clear();
		// 65536 is past the highest port, 65535, so opening the server throws
		// IllegalArgumentException.
		port = 65536;
		connect();
		assertTrue(disconnectReason().contains("IllegalArgumentException"));
	}
}
