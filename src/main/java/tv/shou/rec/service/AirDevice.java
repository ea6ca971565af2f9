/*
 * Holds one receiver device found on the network, with its name, id, host, port, type and flags,
 * and moves it between components as a Parcelable. Identity rests on the id alone, since equals
 * and hashCode both read it. checkAvailability probes the device in the background and reports to
 * a ProbeCallback, first through onProbeStart and then through onProbeResult with the outcome and
 * the stored host.
 */
package tv.shou.rec.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import javax.jmdns.ServiceInfo;

import com.github.kevinsawicki.http.HttpRequest;
import io.vec.util.Logger;

public class AirDevice implements Parcelable
{
    private String name;
    private String id;
    private String host;
    private int port;
    private int type;
    private int flags;

    /**
     * Receives probe progress; both methods run on the main thread, because AsyncTask calls
     * onPreExecute and onPostExecute there.
     */
    public interface ProbeCallback {
        void onProbeStart();
        void onProbeResult(boolean isAvailable, String host);
    }

    public static AirDevice fromService(ServiceInfo service) {
        // Only the first host address is used; a removed service has none, so its host is null.
        // The id gets an "airplay:" prefix, and type and flags are fixed at 2.
        String[] addresses = service.getHostAddresses();
        return new AirDevice(service.getName(), "airplay:" + service.getKey(), addresses.length > 0 ? addresses[0] : null, service.getPort(), 2, 2);
    }

    public AirDevice(String name, String id, String host, int port, int type, int flags) {
        this.name = name;
        this.id = id;
        this.host = host;
        this.port = port;
        this.type = type;
        this.flags = flags;
        Logger.debug("AirDevice", toString());
    }

    /**
     * Flags default to 2 through the six-argument constructor.
     */
    public AirDevice(String name, String id, String host, int port, int type) {
        this(name, id, host, port, type, 2);
        Logger.debug("AirDevice", toString());
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Requests stream.xml on port 7100 of the device and reports whether
     * it answered with HTTP 200 and a non-empty body.
     */
    public void checkAvailability(final Context context, final ProbeCallback callback) {
        // Runs on the shared thread pool, so several probes can run at once instead of queuing on
        // the serial executor.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                callback.onProbeStart();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;

                try {
                    // Only the connect phase has a timeout, of 3000 ms, and the request targets
                    // the stored host on port 7100, not the stored port.
                    HttpRequest request = HttpRequest.get("http://" + host + ":7100/stream.xml")
                            .connectTimeout(3000);
                    request.header("X-Apple-Protocolversion", 1);
                    request.header("User-Agent", "AirPlay/190.9");
                    request.header("Content-Length", 0);
                    // code() performs the request; body() then reads the response text.
                    final int httpCode = request.code();
                    final String data = request.body();
                    Logger.info("AirDevice", "HTTP_CODE: %d\n%s", httpCode, data);

                    // Any exception, such as a refused connection, leaves result false, so the
                    // callback reports the device as unavailable.
                    result = httpCode == 200 && data != null && data.length() > 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean isAvailable) {
                callback.onProbeResult(isAvailable, host);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "AirDevice(name: %s, host: %s, port: %d)",
                getName(), getHost(), getPort());
    }

    @Override
    public boolean equals(Object obj) {
        // Any non-null argument is cast to AirDevice and matched by id; null falls to
        // Object.equals, which returns false.
        if (null != obj) {
            return ((AirDevice) obj).getId().equals(id);
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashes the id so that devices equal by id land in the same hash bucket.
        return id.hashCode();
    }

    /** Parcelling Part */

    public static final Creator<AirDevice> CREATOR = new Creator<AirDevice>()
    {
        public AirDevice parseParcel(Parcel source) { return new AirDevice(source); }
        @Override public AirDevice createFromParcel(Parcel source) { return parseParcel(source); }
        @Override public AirDevice[] newArray(int size) { return new AirDevice[size]; }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every value.
     */
    private AirDevice(Parcel in) {
        name = in.readString();
        id = in.readString();
        host = in.readString();
        port = in.readInt();
        type = in.readInt();
        flags = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeInt(type);
        // this.flags is the device field; the parameter of the same name holds the Parcelable
        // write flags and is not stored.
        dest.writeInt(this.flags);
    }
}
