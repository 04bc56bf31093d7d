package net.ralrevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import net.ralrevo.datalinker.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, which Android plays on a device: it binds MainService for the screen and
 * calls onStartCommand when the service starts itself.
 */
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
            service.onStartCommand(started, 0, 1);
        }
    }
}
