package tv.shou.rec.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public final class WifiHelper {

    private WifiHelper() {
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * The dotted address of the Wi-Fi connection, or null when there is none.
     */
    public static String getIpAddress(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        int address = info == null ? 0 : info.getIpAddress();
        if (address == 0) {
            return null;
        }
        // WifiInfo keeps the address with its first byte lowest.
        return String.format(Locale.US, "%d.%d.%d.%d", address & 0xff, (address >> 8) & 0xff,
                (address >> 16) & 0xff, (address >> 24) & 0xff);
    }
}
