/*
 * Supplies one process-wide Otto bus whose post delivers events on the main thread.
 */
package tv.shou.rec.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public final class BusProvider {
    private static final MainThreadBus bus = new MainThreadBus();

    public static Bus getBus() {
        return bus;
    }

    static class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            // Off the main thread the event is queued on the main looper and posted again there,
            // where this check then passes.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.this.post(event);
                    }
                });
            }
        }
    }
}
