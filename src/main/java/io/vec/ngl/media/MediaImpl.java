/*
 * Wraps a native media writer that takes encoded video, audio and data tracks and reports events
 * back through a Listener. The constructor flattens the metadata map into text, calls
 * nativeAllocate with a weak reference to itself, and posts the returned output path as an event.
 * Native code raises later events through the static postEventFromNative. Those events are queued
 * on a Handler tied to the constructing thread's looper, or the main looper, and dispatched to the
 * Listener there. The public methods forward to native calls, and start, stop and release turn a
 * false result into NGLException.
 */
package io.vec.ngl.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.vec.util.Logger;
import io.vec.ngl.NGLException;
import io.vec.ngl.NativeLoader;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;

public class MediaImpl {
    private final static String TAG = "MediaImpl";

    static {
        // Runs once when the class is initialised, so the native libraries are loaded before any
        // native method below can be called.
        NativeLoader.loadLibraries();
    }
    
    /**
     * Returns the output path on success and null on failure. The object is passed inside a
     * WeakReference so the native side does not keep this instance reachable, which is what lets
     * finalize run.
     */
    private native String nativeAllocate(Object weak_this, int media_type, String path,
                                        String media_metadata, int media_flags);

    private native boolean nativeStart();
    private native boolean nativeStop();
    private native boolean nativePause();
    private native boolean nativeResume();
    private native boolean nativeRelease();

    private native int nativeAddVideo(boolean constantQuality, int width, int height,
                                      int bitrate, ByteBuffer sps, ByteBuffer pps);
    private native int nativeAddAudio(int channel_count, int sample_rate, int bit_rate);
    private native int nativeAddData();
    private native int nativeGetAudioBufferSize();
    private native int nativeWriteFrame(int trackIndex, ByteBuffer buffer,
                                        long presentation_time_us, boolean key);

    /**
     * Set only after nativeAllocate succeeds and cleared only after nativeRelease succeeds;
     * finalize uses it to decide whether native resources still need releasing.
     */
    private boolean allocated;
    /**
     * Handled by native code; handleMessage treats zero as "native side gone" and drops queued
     * events.
     */
    private int mNativeContext; // accessed by native methods
    private MediaHandler handler;
    private Listener listener;
    
    public interface Listener {
        void onInfo(MediaImpl media, int what, int extra);
        void onOutputAllocated(MediaImpl media, String path);
        void onError(MediaImpl media, int what, int extra);
    }

    public MediaImpl(int media_type, String path, Map<String, String> media_metadata, int media_flags) {
        Looper looper;
        // Events are delivered on the calling thread when it has a looper, otherwise on the main
        // thread.
        if ((looper = Looper.myLooper()) != null) {
            handler = new MediaHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new MediaHandler(this, looper);
        } else {
            handler = null;
        }

        // Each entry becomes "key: value\r\n", in the map's iteration order; for example {title=a}
        // gives "title: a\r\n", and a null map gives an empty string.
        StringBuilder builder = new StringBuilder();
        if (media_metadata != null) {
            for (String key : media_metadata.keySet()) {
                builder.append(key);
                builder.append(": ");
                builder.append(media_metadata.get(key));
                builder.append("\r\n");
            }
        }
        
        String output_path = nativeAllocate(new WeakReference<>(this), media_type, path, builder.toString(), media_flags);
        if (output_path == null) {
            throw new NGLException("Native allocate Muxer failed: " + path);
        }
        // 3: output allocated
        handler.sendMessage(handler.obtainMessage(3, output_path));
        allocated = true;
    }

    public void start() {
        if (!nativeStart()) {
            throw new NGLException("Native start Muxer failed!");
        }
    }

    public void stop() {
        if (!nativeStop()) {
            throw new NGLException("Native stop Muxer failed!");
        }
    }

    /**
     * Chooses the native track type from the MIME prefix and returns the native track index. It
     * returns -1 when the MIME matches none of the three prefixes.
     */
    public int addTrack(MediaFormat format, boolean constant_quality) {
    	int track = -1;
    	
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            int frame_width = format.getInteger(MediaFormat.KEY_WIDTH);
            int frame_height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Stays 0 when constant_quality is false, so the format's bit rate is read and passed
            // only in constant-quality mode.
            int bit_rate = 0;
            if (constant_quality) {
                bit_rate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            }
            
            // These are the codec-specific data buffers from the encoder's output format, passed
            // on as sps and pps.
            ByteBuffer sps = format.getByteBuffer("csd-0");
            ByteBuffer pps = format.getByteBuffer("csd-1");
            Logger.debug(TAG, "width: %d, height: %d, bitRate: %d, sps: %s, pps: %s",
            		frame_width, frame_height, bit_rate, sps, pps);
            track = nativeAddVideo(constant_quality, frame_width, frame_height, bit_rate, sps, pps);
        } else if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
            int channel_count = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sample_rate   = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int bit_rate      = format.getInteger(MediaFormat.KEY_BIT_RATE);
            Logger.debug(TAG, "channel_count: %d, sample_rate: %d, bit_rate: %d", channel_count, sample_rate, bit_rate);
            track = nativeAddAudio(channel_count, sample_rate, bit_rate);
        } else if (format.getString(MediaFormat.KEY_MIME).startsWith("text/shou")) {
            track = nativeAddData();
        }
        
        return track;
    }
    
    public int getAudioBufferSize() {
        return nativeGetAudioBufferSize();
    }
    
    @SuppressLint("NewApi")
    public int writeSampleData(int track_index, ByteBuffer byte_buf, MediaCodec.BufferInfo buffer_info) {
        // The key-frame flag is a bit test on the codec flags: any flags value with
        // BUFFER_FLAG_KEY_FRAME set gives true, and a value with only BUFFER_FLAG_END_OF_STREAM
        // gives false.
        return nativeWriteFrame(track_index, byte_buf, buffer_info.presentationTimeUs,
                                (buffer_info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
    }

    /**
     * Synchronized because it can be reached both from user code and from finalize on the
     * finalizer thread. If nativeRelease fails, the exception is thrown before allocated is
     * cleared.
     */
    public synchronized void release() {
        if (!nativeRelease()) {
            throw new NGLException("Native release Muxer failed!");
        }
        allocated = false;
    }
    
    @Override
    protected void finalize() {
        // Releases only when release was never called or did not succeed.
        if (allocated) {
            Logger.debug(TAG, "Finalized by GC " + this);
            release();
        }
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    @SuppressWarnings("unused")
    private static void postEventFromNative(Object mediaImpl_ref, int what, int arg1, int arg2, Object obj) {
    	Logger.debug(TAG, "postEventFromNative(%s, %d, %d, %d, %s)", mediaImpl_ref, what, arg1, arg2, obj);
        MediaImpl impl = (MediaImpl) ((WeakReference<?>) mediaImpl_ref).get();
        if (impl == null) {
            return;
        }
        if (impl.handler != null) {
            Message message = impl.handler.obtainMessage(what, arg1, arg2, obj);
            impl.handler.sendMessage(message);
        }
    }
    
    @SuppressLint("HandlerLeak")
    private class MediaHandler extends Handler {
        private MediaImpl muxer;

        public MediaHandler(MediaImpl muxer, Looper looper) {
            super(looper);
            this.muxer = muxer;
        }

        @Override
        public void handleMessage(Message msg) {
            if (muxer.mNativeContext == 0) {
                Logger.warn(TAG, "MediaMuxer went away with unhandled events");
                return;
            }
            // Codes: 1 is error, 2 is info and 3 is output allocated, the last posted by the
            // constructor. Each is ignored when no listener is set.
            switch (msg.what) {
                case 1: // error
                    if (listener != null) {
                        listener.onError(muxer, msg.arg1, msg.arg2);
                    }
                    break;
                case 2: // info
                    if (listener  != null) {
                        listener.onInfo(muxer, msg.arg1, msg.arg2);
                    }
                    break;
                case 3: // output allocated
                    if (listener  != null) {
                        listener.onOutputAllocated(muxer, (String) msg.obj);
                    }
                    break;
                default:
                    Logger.warn(TAG, "Unknown message type " + msg.what);
                    return;
            }
        }
    }

}
