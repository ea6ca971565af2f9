// Stand-in for an AirPlay receiver device on 127.0.0.1: it announces _airplay._tcp.local. through
// JmDNS on the loopback address, answers GET /stream.xml on port 7100 with its capabilities (or,
// made with answersProbe false, with 404, as a receiver without screen mirroring), and takes the
// stream that POST /stream sends, counting its bytes. close() leaves the network.
package tv.shou.rec.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import fi.iki.elonen.NanoHTTPD;

public final class AirPlayReceiver extends NanoHTTPD {

    private static final String STREAM_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<plist version=\"1.0\"><dict><key>width</key><integer>1280</integer>"
            + "<key>height</key><integer>720</integer><key>version</key><string>130.14</string></dict></plist>\n";

    private final boolean answersProbe;
    private final AtomicLong bytesReceived = new AtomicLong();
    private final JmDNS jmdns;

    public AirPlayReceiver(String name, boolean answersProbe) throws IOException {
        super("127.0.0.1", ShadowMediaImpl.AIRPLAY_PORT);
        this.answersProbe = answersProbe;
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), name);
        // A real receiver's TXT record carries more keys, such as deviceid and features; only
        // model is given here.
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, ShadowMediaImpl.AIRPLAY_PORT,
                "model=AppleTV3,2"));
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if ("/stream.xml".equals(session.getUri()) && answersProbe) {
            return newFixedLengthResponse(Response.Status.OK, "text/x-apple-plist+xml", STREAM_XML);
        }
        if ("/stream".equals(session.getUri()) && session.getMethod() == Method.POST) {
            byte[] buffer = new byte[8192];
            InputStream in = session.getInputStream();
            try {
                int count;
                // Unlike a real receiver, the body is only counted and never parsed as mirroring
                // packets, so any POST body counts as received.
                while ((count = in.read(buffer)) > 0) {
                    bytesReceived.addAndGet(count);
                }
            } catch (IOException ignored) {
                // the sender closed the stream
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    public void close() throws IOException {
        jmdns.unregisterAllServices();
        jmdns.close();
        stop();
    }
}
