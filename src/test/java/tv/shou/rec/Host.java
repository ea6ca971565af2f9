/*
 * Keeps one ServiceController per service class name in a map that all methods share, so
 * deliverServiceIntents, bindable, service and destroyServices see the same instances. Tests
 * usually call startApp first and runUntil to pump the looper and pending start intents. They call
 * destroyServices at the end so that no service outlives its test.
 */
package tv.shou.rec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import tv.shou.rec.host.ScreenCaptureConsent;

/**
 * Plays the system's part for the tests: creates each service the app starts, once, and hands it
 * the start intents in order, while the main looper runs.
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, which is the same string from an intent's component and
     * from Class.getName. A bound service and a started one of the same class therefore share one
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and never reset, so start ids only grow, even across destroyServices.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    public void deliverServiceIntents() throws ClassNotFoundException {
        Intent intent;
        // Drains the queue until it is empty, so starts issued by a service while it handles a
        // command are delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Class.forName throws ClassNotFoundException if the intent names a class that is
                // not on the test classpath.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Every intent goes through startCommand with flags 0 and the next start id, including
            // the one used to create the service.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Starts MainActivity with the runtime permissions and the overlay permission granted,
     * recordings going to their own folder, and screen capture allowed.
     */
    public MainActivity startApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_misc_recording_dir", new File(app.getFilesDir(), "movies").getPath()).apply();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // Answers the consent request MainActivity made during setup. If no request was queued,
        // getNextStartedActivityForResult returns null and reading its intent throws.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                ScreenCaptureConsent.grant());
        // The granted consent queues the service start, and delivering it now creates the service
        // so that service() can find it.
        deliverServiceIntents();
        return activity;
    }

    /**
     * Creates the service now, so that binding to it hands its own binder to the caller.
     */
    public <T extends Service> T bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        // Stored in the shared map so that destroyServices destroys it and later start intents
        // reuse this instance instead of creating a second one.
        services.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(new Intent(app, type)));
        return controller.get();
    }

    /**
     * Stops every service the app started, as the system does when the app goes away.
     */
    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared so that a later deliverServiceIntents creates fresh instances.
        services.clear();
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null when the service was never started or bound, or after destroyServices.
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Runs the main looper and the services until condition holds, for 20 seconds at most.
     */
    public boolean runUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because the worker threads run in real time rather than
        // on the shadow clock.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            deliverServiceIntents();
            // Each pass delivers pending starts before idling the looper, so messages posted by
            // freshly started services run in the same pass.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            // Sleeps between passes to give background threads time; an exception from condition
            // ends the wait and propagates.
            Thread.sleep(20);
        }
        return false;
    }
}
