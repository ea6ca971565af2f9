// Stand-in for the maker's native muxer behind io.vec.ngl.media.MediaImpl (its native library
// can't be had): a Robolectric shadow of MediaImpl's native methods that does a muxer's work
// plainly. The output opens for its device type (a file at the path; for HLS, type 1, the
// index.m3u8 playlist and the one segment it names beside it; for AirPlay, type 102, a stream to
// the receiver at the given host, port 7100) and starts with "NGLM" and the metadata; each sample
// is written as track (int), presentation time in us (long), key flag (byte), size (int), bytes.
// What can't be opened or written is reported as the muxer reports it: a null allocation, or an
// error event (what 1, arg1 100 for a file, 102 for the network) through postEventFromNative.
package tv.shou.rec.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(className = "io.vec.ngl.media.MediaImpl", isInAndroidSdk = false)
public class ShadowMediaImpl {

    public static final int AIRPLAY_PORT = 7100;
    private static final int DEVICE_HLS = 1;
    private static final int DEVICE_AIRPLAY = 102;
    private static final int SAMPLES_PER_AUDIO_FRAME = 1024;

    @RealObject
    private Object realObject;

    private Object weakThis;
    private int deviceType;
    private Socket socket;
    private DataOutputStream out;
    private int tracks;
    private int audioBufferSize;
    private boolean failed;

    @Implementation
    protected synchronized String nativeAllocate(Object weakThis, int mediaType, String path,
                                                 String metadata, int flags) {
        this.weakThis = weakThis;
        this.deviceType = mediaType;
        OutputStream stream;
        try {
            if (mediaType == DEVICE_HLS) {
                File playlist = new File(path);
                try (Writer writer = new FileWriter(playlist)) {
                    writer.write("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                            + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\nindex0.ts\n");
                }
                stream = new FileOutputStream(new File(playlist.getParentFile(), "index0.ts"));
            } else if (mediaType == DEVICE_AIRPLAY) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(path, AIRPLAY_PORT), 3000);
                stream = socket.getOutputStream();
                stream.write(("POST /stream HTTP/1.1\r\nHost: " + path + ":" + AIRPLAY_PORT
                        + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } else {
                stream = new FileOutputStream(path);
            }
            out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeBytes("NGLM");
            byte[] meta = metadata.getBytes(StandardCharsets.UTF_8);
            out.writeInt(meta.length);
            out.write(meta);
        } catch (IOException e) {
            closeQuietly();
            return null;
        }
        ReflectionHelpers.setField(realObject, "mNativeContext", 1);
        return path;
    }

    @Implementation
    protected synchronized boolean nativeStart() {
        return out != null;
    }

    @Implementation
    protected synchronized boolean nativeStop() {
        try {
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean nativeRelease() {
        closeQuietly();
        ReflectionHelpers.setField(realObject, "mNativeContext", 0);
        return true;
    }

    @Implementation
    protected synchronized int nativeAddVideo(boolean constantQuality, int width, int height,
                                              int bitrate, ByteBuffer sps, ByteBuffer pps) {
        return tracks++;
    }

    @Implementation
    protected synchronized int nativeAddAudio(int channelCount, int sampleRate, int bitRate) {
        audioBufferSize = SAMPLES_PER_AUDIO_FRAME * channelCount * 2;
        return tracks++;
    }

    @Implementation
    protected synchronized int nativeAddData() {
        return tracks++;
    }

    @Implementation
    protected synchronized int nativeGetAudioBufferSize() {
        return audioBufferSize;
    }

    @Implementation
    protected synchronized int nativeWriteFrame(int trackIndex, ByteBuffer buffer,
                                                long presentationTimeUs, boolean key) {
        if (out == null || failed) {
            return -1;
        }
        ByteBuffer sample = buffer.duplicate();
        byte[] bytes = new byte[sample.remaining()];
        sample.get(bytes);
        try {
            out.writeInt(trackIndex);
            out.writeLong(presentationTimeUs);
            out.writeByte(key ? 1 : 0);
            out.writeInt(bytes.length);
            out.write(bytes);
            if (socket != null) {
                out.flush();
            }
            return bytes.length;
        } catch (IOException e) {
            failed = true;
            ReflectionHelpers.callStaticMethod(realObject.getClass(), "postEventFromNative",
                    ClassParameter.from(Object.class, weakThis),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(int.class, deviceType == DEVICE_AIRPLAY ? 102 : 100),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(Object.class, null));
            return -1;
        }
    }

    private void closeQuietly() {
        try {
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        out = null;
        socket = null;
    }
}
