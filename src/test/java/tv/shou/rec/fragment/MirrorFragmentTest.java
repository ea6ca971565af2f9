/*
 * Drives the mirror screen over a loopback Wi-Fi address. The browser card must lead to an HTTP
 * server on port 6999 that serves a player page and an HLS playlist. An AirPlayReceiver card must
 * appear once the receiver announces itself, take the stream when clicked, come back after Stop,
 * and vanish when the receiver closes. A receiver that refuses the mirroring probe must end in a
 * toast. Each test opens the mirror screen from the options menu in setup, then polls with
 * host.runUntil, because cards and screens change only after background work.
 */
package tv.shou.rec.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;

import tv.shou.rec.Host;
import tv.shou.rec.MainActivity;
import tv.shou.rec.R;
import tv.shou.rec.host.AirPlayReceiver;
import tv.shou.rec.service.AirDevice;
import tv.shou.rec.service.AirPlayService;

@RunWith(RobolectricTestRunner.class)
public class MirrorFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private MainActivity activity;
    private AirPlayReceiver receiver;

    @Before
    public void openMirrorScreenOnLoopbackWifi() throws Exception {
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // This must come before startApp, so AirPlayService can be bound while the app comes up.
        host.bindable(AirPlayService.class);
        activity = host.startApp();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_mirror));
    }

    @After
    public void stop() throws Exception {
        // receiver stays null in tests that never make one, and is set back to null after a test
        // closes it itself, so it is never closed twice.
        if (receiver != null) {
            receiver.close();
        }
        host.destroyServices();
    }

    /**
     * Returns the first card whose AirDevice tag has the given type, or null while none is shown;
     * every child of the first child of root_container must carry an AirDevice tag, or the cast
     * throws. These tests use type 1 for the browser card and type 2 for AirPlay receivers.
     */
    private View card(int type) {
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.root_container);
        cards = (ViewGroup) cards.getChildAt(0);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (((AirDevice) cards.getChildAt(i).getTag()).getType() == type) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The fragment held in root_container tells which screen is up, for example MirrorFragment or
     * StreamingFragment.
     */
    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    /**
     * Fails on any status but 200; the \A delimiter makes Scanner return the whole body as one
     * token, and an empty body would throw NoSuchElementException.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void browserCardMirrorsOverHttp() throws Exception {
        assertTrue(host.runUntil(() -> card(1) != null));
        card(1).performClick();
        assertTrue(host.runUntil(() -> screen() instanceof StreamingFragment));

        // The player page must point at the playlist on the same host and port.
        String page = get("http://127.0.0.1:6999/__.html");
        assertTrue(page.contains("http://127.0.0.1:6999/hls/index.m3u8"));
        assertTrue(page.contains("</head>\n<body>"));
        // #EXTM3U is the tag that must open every HLS playlist.
        assertTrue(get("http://127.0.0.1:6999/hls/index.m3u8").startsWith("#EXTM3U"));
    }

    @Test
    public void airPlayReceiverCardComesGoesAndTakesTheStream() throws Exception {
        receiver = new AirPlayReceiver("Living room", true);
        assertTrue(host.runUntil(() -> card(2) != null));
        AirDevice shown = (AirDevice) card(2).getTag();
        // Checks AirDevice equality and hashing: a device with the same name, id and type but null
        // and 0 in the other two arguments must match the shown one, or HashSet.contains would
        // miss it.
        assertTrue(new HashSet<>(Collections.singleton(shown)).contains(new AirDevice(shown.getName(), shown.getId(), null, 0, 2)));

        card(2).performClick();
        assertTrue(host.runUntil(() -> screen() instanceof StreamingFragment));
        // A positive count shows that the app's POST /stream actually reached the receiver.
        assertTrue(host.runUntil(() -> receiver.getBytesReceived() > 0));
        // Stopping returns to the mirror screen, where the still-running receiver must be listed
        // again.
        activity.findViewById(R.id.stop).performClick();
        assertTrue(host.runUntil(() -> screen() instanceof MirrorFragment));
        assertTrue(host.runUntil(() -> card(2) != null));

        // Closing unregisters the mDNS service, so the card must disappear; the field is then
        // nulled so stop() does not close it a second time.
        receiver.close();
        receiver = null;
        assertTrue(host.runUntil(() -> card(2) == null));
    }

    @Test
    public void receiverWithoutMirroringIsRefused() throws Exception {
        // Made with false, the receiver still shows a card, but clicking it must only produce the
        // not-supported toast.
        receiver = new AirPlayReceiver("Speaker", false);
        assertTrue(host.runUntil(() -> card(2) != null));
        card(2).performClick();
        String refused = app.getString(R.string.toast_airplay_screen_mirror_not_supported);
        assertTrue(host.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
    }
}
