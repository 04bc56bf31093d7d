package net.ralrevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import net.ralrevo.datalinker.ListItem;
import net.ralrevo.datalinker.MainService;
import net.ralrevo.datalinker.OPEN;
import net.ralrevo.datalinker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric with the stand-in sensor, as a calling app, the user
 * and a navigation app would use it on a phone (see the README). Its static methods are the
 * host's part, which Android plays on a device: binding MainService for the screen, and calling
 * onStartCommand when the service starts itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static MainService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
                new ComponentName(app, MainService.class), service.onBind(null));
        return service;
    }

    // delivers the starts that the service asked for
    public static void deliverStarts(MainService service) {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every start gets flags 0 and startId 1, whereas Android gives each start a new
            // startId; starts run only when this method is called, not on their own.
            service.onStartCommand(started, 0, 1);
        }
    }

    private static void show(OPEN open) {
        Spinner devices = open.findViewById(R.id.spinnerDevice);
        System.out.println("Screen:");
        for (int i = 0; i < devices.getCount(); i++) {
            ListItem item = (ListItem) devices.getItemAtPosition(i);
            System.out.println("  device: " + item.title + " (" + item.id + ")"
                    + (i == devices.getSelectedItemPosition() ? " selected" : ""));
        }
        System.out.println("  [" + ((Button) open.findViewById(R.id.btnScan)).getText() + "] ["
                + ((Button) open.findViewById(R.id.btnConnect)).getText() + "]");
        System.out.println("  status: " + ((TextView) open.findViewById(R.id.fldStatus)).getText());
    }

    @Test
    public void start() throws Exception {
        MainService service = bindService();
        StandInSensor sensor = new StandInSensor(new byte[] {0, 0, 0x12, (byte) 0xC0, 8});
        sensor.advertise();

        // opened by the launcher, or by a calling app with the extras given on the command line
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : new String[] {"port", "baudrate", "warnvoltage"}) {
            if (System.getProperty(name) != null) intent.putExtra(name, Integer.parseInt(System.getProperty(name)));
        }
        for (String name : new String[] {"address", "name"}) {
            if (System.getProperty(name) != null) intent.putExtra(name, System.getProperty(name));
        }
        OPEN open = Robolectric.buildActivity(OPEN.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(open);

        open.findViewById(R.id.btnConnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarts(service);
        show(open);

        Bundle result = shadowOf(open).getResultIntent().getExtras();
        System.out.println("Result to the caller (" + shadowOf(open).getResultCode() + "):");
        for (String key : result.keySet()) {
            System.out.println("  " + key + " = " + result.get(key));
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Stand-in configuration: " + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(sensor.configuration()));

        // a navigation app
        Socket socket = null;
        while (socket == null) {
            try {
                socket = new Socket("127.0.0.1", result.getInt("port"));
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) System.out.println("TCP: " + line);
            } catch (IOException closed) {
            }
        });
        reader.start();
        Thread.sleep(500);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("readings", "stubs/readings.txt")))) {
            if (!line.trim().isEmpty()) {
                sensor.notify(line);
                Thread.sleep(500);
            }
        }
        socket.close();
        reader.join();
    }
}
