package net.ralrevo.datalinker;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.ralrevo.bluetooth.BluetoothScanner;
import net.ralrevo.bluetooth.BluetoothScanner18;
import net.ralrevo.bluetooth.BluetoothScanner21;

/**
 * This activity handles bluetooth device scan and connection configuration.
 * The connection itself is held by the background service (MainService.java).
 */

public class OPEN extends AppCompatActivity {

	private BluetoothScanner bluetoothScanner;
	private ArrayList<ListItem> listDevices;
	private ListAdapter adapterDevice;
	private ArrayList<ListItem> listBaudrate;
	private ListAdapter adapterBaudrate;

	private Spinner spinnerDevice;
	private Spinner spinnerBaudrate;
	TextView fldPort;
	TextView fldWarnVoltage;
	private Button btnScan;
	private Button btnConnect;
	TextView fldStatus;
	View viewConfiguration;

	Messenger coreService = null;
	final Messenger coreMessenger = new Messenger(new IncomingHandler());

	SharedPreferences settings;
	SharedPreferences.Editor settingsEditor;
	boolean coreBound;

	// config
	private boolean isConnected = false;
	private String configAddress = "";
	private String rememberedAddress = ""; // the device to preselect when a scan hears it
	private String configName = "";
	private String configPort = "2000";
	private String configBaudrate = "4800";
	private String configWarnvoltage = "8";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get global preferences object
		settings = getApplicationContext().getSharedPreferences("settings", MODE_MULTI_PROCESS);
		settingsEditor = settings.edit();

		setContentView(R.layout.activity_main);

		// get saved config, overridden by intent extras
		configAddress = settings.getString("address", "");
		configName = settings.getString("name", "");
		configPort = settings.getString("port", "2000");
		configBaudrate = settings.getString("baudrate", "4800");
		configWarnvoltage = settings.getString("warnvoltage", "8");
		Intent i = getIntent();
		if (i.hasExtra("address")) configAddress = i.getStringExtra("address");
		if (i.hasExtra("name")) configName = i.getStringExtra("name");
		if (i.hasExtra("port")) configPort = Integer.toString(i.getIntExtra("port", 2000));
		if (i.hasExtra("baudrate")) configBaudrate = Integer.toString(i.getIntExtra("baudrate", 4800));
		if (i.hasExtra("warnvoltage")) configWarnvoltage = Integer.toString(i.getIntExtra("warnvoltage", 8));
		rememberedAddress = configAddress;
		
		
		// Spinner for device list
		spinnerDevice = findViewById(R.id.spinnerDevice);
		listDevices = new ArrayList<ListItem>();
		adapterDevice = new ListAdapter(this, listDevices);
		spinnerDevice.setAdapter(adapterDevice);
		spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				configAddress = listDevices.get(position).id; // set default
				configName = listDevices.get(position).title; // set default
				// the spinner picks its first item by itself: a remembered device not heard yet stays
				if (position == 0 && !rememberedAddress.equals("") && adapterDevice.getPosition(rememberedAddress) == -1) return;
				rememberedAddress = configAddress;
				settingsEditor.putString("address", configAddress);
				settingsEditor.putString("name", configName);
				settingsEditor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Spinner for baudrate list
		spinnerBaudrate = findViewById(R.id.spinnerBaudrate);
		listBaudrate = new ArrayList<ListItem>();
		listBaudrate.add(new ListItem("4800", "4800", ""));
		listBaudrate.add(new ListItem("9600", "9600", ""));
		listBaudrate.add(new ListItem("19200", "19200", ""));
		listBaudrate.add(new ListItem("38400", "38400", ""));
		adapterBaudrate = new ListAdapter(this, listBaudrate);
		if (adapterBaudrate.getPosition(configBaudrate) == -1) {
			configBaudrate = "4800"; // set default
			settingsEditor.putString("baudrate", configBaudrate);
			settingsEditor.commit();
		}
		spinnerBaudrate.setAdapter(adapterBaudrate);
		spinnerBaudrate.setSelection(adapterBaudrate.getPosition(configBaudrate));
		spinnerBaudrate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				configBaudrate = listBaudrate.get(position).id; // set default
				settingsEditor.putString("baudrate", configBaudrate);
				settingsEditor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// other fields

		fldPort = findViewById(R.id.fldPort);
		fldPort.setText(configPort);
		TextWatcher fldPortTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				configPort = fldPort.getText().toString(); 
				settingsEditor.putString("port", configPort);
				settingsEditor.commit();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		};
		fldPort.addTextChangedListener(fldPortTextWatcher);

		fldWarnVoltage = findViewById(R.id.fldWarnVoltage);
		fldWarnVoltage.setText(configWarnvoltage);
		TextWatcher fldWarnVoltageTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				configWarnvoltage = fldWarnVoltage.getText().toString(); 
				settingsEditor.putString("warnvoltage", configWarnvoltage);
				settingsEditor.commit();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		};
		fldWarnVoltage.addTextChangedListener(fldWarnVoltageTextWatcher);
		
		btnScan = findViewById(R.id.btnScan);
		btnConnect = findViewById(R.id.btnConnect);
		viewConfiguration = findViewById(R.id.viewConfiguration);

		// Bluetooth components
		int sdk = Build.VERSION.SDK_INT;
		debug("init version check " + sdk);

		if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
			debug("init BluetoothScanner21");
			bluetoothScanner = BluetoothScanner21.getInstance(this);
		} else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			debug("init BluetoothScanner18");
			bluetoothScanner = BluetoothScanner18.getInstance(this);
		} else {
			debug("init BluetoothScanner");
			bluetoothScanner = new BluetoothScanner(this);
		}

		// add listener for bluetooth scanner events
		bluetoothScanner.onEvent(new BluetoothScanner.OnEventListener() {
			@Override
			public void onScanStarted() {
				debug("onScanStarted");
				btnScan.setText("Scanning...");

				// clear data
				listDevices.clear();
				adapterDevice.notifyDataSetChanged();

				if (!isConnected) {
					btnConnect.setEnabled(false);

				} else {
					btnConnect.setEnabled(true);
				}
			}

			@Override
			public void onScanStopped() {
				debug("onScanStopped");
				btnScan.setText("Scan");
				
				if (!isConnected) {
					if (listDevices.size() == 0) {
						btnConnect.setEnabled(false);
					} else {
						btnConnect.setEnabled(true);
					}
				} else {
					btnConnect.setEnabled(true); // to allow 'Disconnect' to work
				}
			}

			@Override
			public void onScanResult(String id, String name) {
				debug("onScanResult " + id + " " + name);
				int pos = adapterDevice.getPosition(id);
				
				if (pos == -1) {
					listDevices.add(new ListItem(id, name, id));
					if (id.equals(rememberedAddress)) {
						spinnerDevice.setSelection(listDevices.size() - 1); // preselect item
					}
				} else {
					ListItem item = listDevices.get(pos);
					item.title = name; // update data
					if (id.equals(rememberedAddress))  {
						spinnerDevice.setSelection(pos); // preselect item
					}
				}
				adapterDevice.notifyDataSetChanged(); // update ui
				btnConnect.setEnabled(true);
			}
		});

		// scan button toggles scanning
		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				debug("btnScan.setOnClickListener");
				if (!bluetoothScanner.isScanning) {
					bluetoothScanner.startScan();
				} else {
					bluetoothScanner.stopScan();
				}
			}
		});

		// listen to 'connect' option
		btnConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				debug("btnConnect.setOnClickListener");
				if (!isConnected) {
					connect();
				}
			}
		});

		fldStatus = findViewById(R.id.fldStatus);

		// scan after all initiated
		bluetoothScanner.startScan();
	}

	@Override
	protected void onResume() {
		debug("onResume");
		super.onResume();
		doBindService();
	}

	@Override
	protected void onPause() { // called before onStop()
		debug("onPause");
		super.onPause();
		doUnbindService();
	}

	@Override
	public void onBackPressed() {
		doServiceMessage(MainService.REQUEST_CLOSE, 0, null);
		doUnbindService();
		System.exit(0);
	}


	/**
	 * Service
	 */

	void doBindService() {
		debug("Service binding");
		bindService(new Intent(OPEN.this, MainService.class), coreConnection, BIND_AUTO_CREATE);
		coreBound = true;
	}

	void doUnbindService() {
		if (coreBound) {
			debug("Service unbinding");
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (coreService != null) {
				try {
					Message msg = Message.obtain(null, MainService.REQUEST_UNREGISTER);
					msg.replyTo = coreMessenger;
					coreService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
					debug("RemoteException " + e.toString());
				}
			}
			// Detach our existing connection.
			unbindService(coreConnection);
			coreBound = false;
		}
	}

	private ServiceConnection coreConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; the service is reached through a Messenger.
			coreService = new Messenger(service);
			
			// register client so we can receive updates
			try {
				Message msg = Message.obtain(null, MainService.REQUEST_REGISTER);
				msg.replyTo = coreMessenger;
				coreService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do anything with it
				debug("RemoteException " + e.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			coreService = null;
		}
	};

	public void doServiceMessage(int command, int value, Bundle data) {
		debug("Service command " + command);
		if (coreBound) {
			if (coreService != null) {
				try {
					// code, argument and optional bundle for complex data
					Message msg = Message.obtain(null, command, value, 0);
					if (data != null) {
						msg.setData(data);
					}
					msg.replyTo = coreMessenger;
					coreService.send(msg);
					
				} catch (RemoteException e) {
					// The service has crashed before receiving a message
					debug("RemoteException " + e.toString());
				}
			}
		} else {
			debug("Service command NOT BOUND " + command);
		}
	}

	// Handles messages received from the service.
	@SuppressLint ("HandlerLeak")
	class IncomingHandler extends Handler { 
		@Override
		public void handleMessage(Message msg) {
			if (coreBound) { // ignore message if service was unbound
				debug("IncomingHandler " + msg.what);
				Bundle data = msg.getData();
				switch (msg.what) {
				case MainService.RESPONSE_CONNECTED:
					onConnected(data.getString("message", ""));
					break;
				case MainService.RESPONSE_DATA:
					fldStatus.setText(data.getString("message", ""));
					break;
				case MainService.RESPONSE_DISCONNECTED:
					// the connect failed or the sensor was lost: give the settings back
					btnConnect.setText("Connect");
					viewConfiguration.setVisibility(View.VISIBLE);
					fldStatus.setText(data.getString("message", ""));
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}


	/**
	 * API
	 */
	
	// connect button was pressed
	private void connect() {
		debug("connect");
		// an empty port or warning voltage takes its default; the watchers keep it
		if (!configPort.matches("[0-9]+")) fldPort.setText("2000");
		if (!configWarnvoltage.matches("[0-9]+")) fldWarnVoltage.setText("8");
		Bundle data = new Bundle();
		data.putString("address", configAddress);
		data.putString("name", configName);
		data.putString("baudrate", configBaudrate);
		data.putString("port", configPort);
		data.putString("warnvoltage", configWarnvoltage);
		
		btnConnect.setText("Connecting");
		viewConfiguration.setVisibility(View.GONE);
		fldStatus.setText("");
		doServiceMessage(MainService.REQUEST_CONNECT, 0, data); // service
	}
	
	// all connected already
	private void onConnected(String message) {
		debug("onConnected");
		
		isConnected = true;
		
		btnConnect.setEnabled(true);
		btnConnect.setText("Disconnect");
		fldStatus.setText(message + "\n\n");
		viewConfiguration.setVisibility(View.GONE);
		
		// return the connection settings to the caller
		Intent intent = getIntent();
		intent.putExtra("url", "127.0.0.1" + ":" + configPort);
		intent.putExtra("message", message);
		intent.putExtra("address", configAddress);
		intent.putExtra("name", configName);
		intent.putExtra("baudrate", Integer.parseInt(configBaudrate));
		intent.putExtra("port", Integer.parseInt(configPort));
		intent.putExtra("warnvoltage", Integer.parseInt(configWarnvoltage));
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Logs
	 */

	private void debug(String message) {
		Log.d("open", message);
	}
}
