/*
 * Bridges a Bluetooth sensor to TCP clients and to bound GUI clients. A bound client sends
 * REQUEST_CONNECT with a settings Bundle, and onConnect configures and connects the
 * BluetoothSensor. The sensor's listener then reports the connection, starts the TCP server
 * thread, and starts this service so it shows its foreground notification. Each onNmeaUpdated
 * writes the line to every accepted socket and pushes a status summary to the Messenger clients.
 * The server thread appends writers to output while the sensor callback writes to and prunes that
 * list. onDisconnected closes the server socket and stops the service.
 */
package net.ralrevo.datalinker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralrevo.bluetooth.BluetoothListener;
import net.ralrevo.bluetooth.BluetoothSensor;

public class MainService extends Service {

	/**
	 * Codes 1 to 6 are requests handled by IncomingHandler; codes 7 to 9 are sent back to
	 * registered clients through sendMessageToClients.
	 */
	static final int REQUEST_REGISTER = 1;
	static final int REQUEST_UNREGISTER = 2;
	static final int REQUEST_CONNECT = 3;
	static final int REQUEST_DISCONNECT = 4;
	static final int REQUEST_KILL = 5;
	static final int REQUEST_CLOSE = 6;
	static final int RESPONSE_CONNECTED = 7;
	static final int RESPONSE_DISCONNECTED = 8;
	static final int RESPONSE_DATA = 9;

	/**
	 * Reply Messengers added by REQUEST_REGISTER; an entry is dropped on REQUEST_UNREGISTER or
	 * when sending to it throws RemoteException.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private BluetoothListener bluetoothListener;
	private BluetoothSensor bluetoothSensor;
	private String tcpStatus = "";
	/**
	 * Replaced by the last REQUEST_CONNECT; until then the defaults shown here appear in status
	 * text and are used for the TCP port.
	 */
	String address = "";
	String name = "";
	int baudrate = 4800;
	int port = 2000;
	int warnVoltage = 8;

	private Handler killHandler = new Handler();
	/**
	 * Posted by onKill with a 1000 ms delay; it ends the process even while TCP clients are
	 * attached.
	 */
	private Runnable killTask = new Runnable() {
		public void run() {
			stopSelf();
			bluetoothSensor.cancel();
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	// exits only when no TCP clients are attached
	private Handler closeHandler = new Handler();
	private Runnable closeTask = new Runnable() {
		public void run() {
			// If a TCP writer is still in output, nothing happens and the task is not posted
			// again, so the service keeps running.
			if (output.size() == 0) {
				stopSelf();
				bluetoothSensor.cancel();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};

	// tcp
	private ServerSocket serverSocket;
	Thread serverThread = null;
	// added to by the server thread while the sensor's thread sends
	CopyOnWriteArrayList<BufferedWriter> output = new CopyOnWriteArrayList<BufferedWriter>();

	/**
	 * Lifetime
	 */

	@Override
	public void onCreate() {
		debug("onCreate");

		bluetoothSensor = new BluetoothSensor(this);
		
		bluetoothListener = new BluetoothListener() {
			@Override
			public void onNmeaUpdated(String message) {
				// send data to all connected clients
				for (int i = output.size() - 1; i >= 0; i--) {
					BufferedWriter out = output.get(i);
					try {
						// Each sentence is sent with CR LF appended.
						out.write(message + "\r\n");
						out.flush();
					} catch (IOException e) {
						// byte write error == client disconnected
						output.remove(i);
						try {
							out.close();
						} catch (IOException closed) {
						}
					}
				}

				// update gui
				String status = "";
				status += "Bluetooth: " + name + " (" + address + ")\n";
				status += "Baudrate: " + baudrate + "\n";
				// The TCP lines and client count appear only once tcpStatus has been set by a
				// connect, a disconnect or a register while connected.
				if (!tcpStatus.equals("")) {
					status += tcpStatus + "\n";
					status += "Clients: " + output.size() + "\n";
				}
				status += "\n";
				status += bluetoothSensor.getNmeaLog(5000);

				Bundle data = new Bundle();
				data.putString("message", status);
				sendMessageToClients(RESPONSE_DATA, data);
			}

			@Override
			public void onConnected() {
				tcpStatus = "Local: " + "127.0.0.1" + ":" + port;
				String ipAddress = getLocalIpAddress();
				if (ipAddress != null) {
					tcpStatus += "\nRemote: " + ipAddress + ":" + port;
				}

				Bundle data = new Bundle();
				data.putString("message", tcpStatus);
				sendMessageToClients(RESPONSE_CONNECTED, data);

				// The server thread is started only after the sensor reports a connection, and it
				// reads port when it opens the socket.
				startTCP();

				// starting the service triggers onStartCommand, which shows the notification
				Intent serviceIntent = new Intent(MainService.this, MainService.class);
				// Starting the service runs onStartCommand, which moves the service to the
				// foreground.
				startService(serviceIntent);

			}

			@Override
			public void onDisconnected(String reason) {
				// notify GUI that we are done
				tcpStatus = "Disconnected: " + reason;
				Bundle data = new Bundle();
				data.putString("message", tcpStatus);
				sendMessageToClients(RESPONSE_DISCONNECTED, data);
				
				// Closing the server socket makes accept() throw, which ends ServerThread; writers
				// already in output are left in the list here.
				stopTCP();
				
				Intent serviceIntent = new Intent(MainService.this, MainService.class);
				stopService(serviceIntent);
			}
	
		};
		bluetoothSensor.setBluetoothListener(bluetoothListener);

		debug("onCreate END");
	}

	/**
	 * Shows the foreground notification whenever the service is started
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		debug("onStartCommand");
		showNotification();
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		debug("onDestroy");
		stopForeground(true);
	}

	/**
	 * Messaging
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			debug("message " + msg.what);
			switch (msg.what) {
			case REQUEST_REGISTER:
				// add listener for messages
				mClients.add(msg.replyTo);
				
				// The connected status goes to every registered client, not just the one
				// registering, so a late client sees the current state at once.
				if (bluetoothSensor.isConnected()) {
					tcpStatus = "Local: " + "127.0.0.1" + ":" + port;
					String ipAddress = getLocalIpAddress();
					if (ipAddress != null) {
						tcpStatus += "\nRemote: " + ipAddress + ":" + port;
					}

					Bundle data = new Bundle();
					data.putString("message", tcpStatus);
					sendMessageToClients(RESPONSE_CONNECTED, data);
				}
				
				break;
			case REQUEST_UNREGISTER:
				// remove listener for message
				mClients.remove(msg.replyTo);
				break;
			case REQUEST_CONNECT:
				// Connect and disconnect requests are ignored when the sensor is already in the
				// requested state.
				if (!bluetoothSensor.isConnected()) {
					onConnect(msg.getData());
				}
				break;
			case REQUEST_DISCONNECT:
				if (bluetoothSensor.isConnected()) {
					onDisconnect("by user request");
				}
				break;
			case REQUEST_KILL:
				onKill();
				break;
			case REQUEST_CLOSE:
				onClose();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Iterates downward so removing a dead client does not skip the next one; each client gets its
	 * own Message.
	 */
	private void sendMessageToClients(int message, Bundle data) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain(null, message);
				if (data != null) {
					msg.setData(data);
				}
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				// Client is not here, remove it from list
				debug("Error " + e.toString());
				mClients.remove(i);
			}
		}
	}

	// show notification when service in the foreground
	private void showNotification() {
		CharSequence text = getText(R.string.service_running);
		// Tapping the notification opens the OPEN activity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, OPEN.class), 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notification).setTicker(text)
				.setContentTitle(getText(R.string.app_name)).setContentText(text)
				.setContentIntent(contentIntent).setAutoCancel(true).build();
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;
		// Notification id 2 keeps the service in the foreground until onDestroy calls
		// stopForeground.
		startForeground(2, notification);
	}

	// server commands
	private void onConnect(Bundle data) {
		// All values arrive as strings; missing keys fall back to 4800 baud, port 2000 and warning
		// voltage 8, which are then parsed to ints.
		address = data.getString("address", "");
		name = data.getString("name", "");
		baudrate = Integer.parseInt(data.getString("baudrate", "4800"));
		port = Integer.parseInt(data.getString("port", "2000"));
		warnVoltage = Integer.parseInt(data.getString("warnvoltage", "8"));
		
		bluetoothSensor.setConfiguration(baudrate, warnVoltage);
		bluetoothSensor.connect(address);
	}
	
	private void onDisconnect(String reason) {
		bluetoothSensor.disconnect(reason);
	}

	public void onKill() {
		// The kill runs 1000 ms after the request.
		killHandler.postDelayed(killTask, 1000);
	}

	public void onClose() {
		closeHandler.postDelayed(closeTask, 1000);
	}

	// first non-loopback IPv4 address of the device
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			debug("ip" + ex.toString());
		}
		return null;
	}

	/**
	 * TCP
	 */

	private void startTCP() {
		debug("startTCP");
		// create tcp listener
		serverThread = new Thread(new ServerThread());
		serverThread.start();
	}

	private void stopTCP() {
		debug("stopTCP");
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts sockets until accept or the socket constructor throws. It only writes to each socket
	 * and never reads from it. A port outside 0 to 65535 ends up as IllegalArgumentException in
	 * the same handler.
	 */
	class ServerThread implements Runnable {
		public void run() {
			debug("ServerThread.run");
			Socket socket;
			try {
				// create a new serverSocket
				serverSocket = new ServerSocket(port);
				while (true) {
					debug("ServerThread.run running");
					socket = serverSocket.accept();
					debug("ServerThread.run adding");
					// Each socket is wrapped in a writer using the platform default charset; the
					// Socket itself is not kept.
					output.add(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
				}
			} catch (IOException | IllegalArgumentException e) {
				// this means what serverSocket is closed or not created (a port out of range
				// included), or bluetooth died
				
				// disconnect bluetooth if connected
				if (bluetoothSensor.isConnected()) {
					// The exception text becomes the disconnect reason passed to the sensor.
					onDisconnect(e.toString());
				}
				
				e.printStackTrace();
			}
		}
	}

	private void debug(String message) {
		Log.d("service", message);
	}
}
