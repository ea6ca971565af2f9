/*
 * Represents playback in a web browser as an AirDevice with a fixed id, port 6999 and type 1, and
 * replaces the HTTP probe with a wait for the phone's own Wi-Fi address.
 */
package tv.shou.rec.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import tv.shou.rec.utils.WifiHelper;

@SuppressLint("ParcelCreator")
public class BrowserDevice extends AirDevice {

    public static BrowserDevice create(String host, String name) {
        // Every browser device shares one fixed id. Because equals compares ids, all browser
        // devices are equal to each other.
        return new BrowserDevice(name, "browser:__key__browser__shou__", host, 6999, 1);
    }

    /**
     * Flags are set to 2 by the superclass constructor.
     */
    public BrowserDevice(String name, String id, String host, int port, int type) {
        super(name, id, host, port, type);
    }

    @Override
    public void checkAvailability(final Context context, final ProbeCallback callback) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                callback.onProbeStart();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Waits up to five seconds for a Wi-Fi address
                int i = 0;
                // The address is read once more after the loop, so after five failed checks the
                // result is null.
                while (i < 5) {
                    if (null != WifiHelper.getIpAddress(context)) {
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    i++;
                }

                return WifiHelper.getIpAddress(context);
            }

            @Override
            protected void onPostExecute(String host) {
                // Available means a Wi-Fi address was found; the reported host is that local
                // address, not this device's stored host.
                callback.onProbeResult(null != host, host);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
