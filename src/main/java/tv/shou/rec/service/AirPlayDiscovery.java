/*
 * Finds AirPlay receivers on the local Wi-Fi network through multicast DNS and reports each one as
 * an AirDevice to a DiscoveryListener. start holds a Wi-Fi multicast lock and binds JmDNS to the
 * device's Wi-Fi address; stop removes the service listener, closes JmDNS and releases the lock.
 * Services are first announced, then resolved on request, and only resolved services reach
 * onDeviceAdded.
 */
package tv.shou.rec.service;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import io.vec.util.Logger;
import tv.shou.rec.utils.WifiHelper;

public class AirPlayDiscovery {

    public static interface DiscoveryListener
    {
        void onDeviceAdded(AirDevice d);
        void onDeviceRemoved(AirDevice d);
    }

    private JmDNS jmdns;
    private DiscoveryListener listener;
    private WifiManager.MulticastLock multicastLock;
    private Context context;

    public AirPlayDiscovery(Context context, DiscoveryListener listener) {
        // The application context is kept so this object does not hold on to the caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        Logger.info("AirPlay", "startDiscovery()");
        startDiscovery();
    }

    public void stop() {
        Logger.info("AirPlay", "stopDiscovery()");
        stopDiscovery();
    }

    private void startDiscovery() {
        try {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Wi-Fi filters multicast packets unless a multicast lock is held, and mDNS depends on
            // those packets.
            multicastLock = wifiMgr.createMulticastLock("ShouAirPlayLock");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();

            String ipAddress = WifiHelper.getIpAddress(context);
            // If no Wi-Fi address is found, getByName(null) resolves to the loopback address.
            jmdns = JmDNS.create(InetAddress.getByName(ipAddress));
            jmdns.addServiceListener("_airplay._tcp.local.", serviceListener);

            Logger.info("AirPlay", "AirPlay scanning: %s", ipAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopDiscovery() {
        if (jmdns != null) {
            jmdns.removeServiceListener("_airplay._tcp.local.", serviceListener);

            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            jmdns = null;
        }

        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    private ServiceListener serviceListener = new ServiceListener() {

        // Service resolved
        @Override
        public void serviceResolved(ServiceEvent e) {
            Logger.info("AirPlay", "serviceResolved(%s)", e);
            listener.onDeviceAdded(AirDevice.fromService(e.getInfo()));
        }

        // Service removed
        @Override
        public void serviceRemoved(ServiceEvent e) {
            Logger.info("AirPlay", "serviceRemoved(%s)", e);
            listener.onDeviceRemoved(AirDevice.fromService(e.getInfo()));
        }

        // Service added; requests its details
        @Override
        public void serviceAdded(ServiceEvent e) {
            Logger.info("AirPlay", "serviceAdded(%s)", e);
            // Asks JmDNS to resolve the new service with a 1 ms wait; the resolved details arrive
            // later through serviceResolved.
            jmdns.requestServiceInfo(e.getType(), e.getName(), 1L);
        }
    };
}
