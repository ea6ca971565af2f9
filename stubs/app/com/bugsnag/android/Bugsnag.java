// Stand-in for Bugsnag (served, but its whole work is sending reports to its vendor's servers,
// which no run here may reach): init keeps the context and reports nothing.
package com.bugsnag.android;

import android.content.Context;

public final class Bugsnag {

    public static Context context;

    private Bugsnag() {
    }

    /**
     * Unlike Bugsnag, installs no uncaught-exception handler.
     */
    public static void init(Context appContext) {
        context = appContext;
    }
}
