/*
 * Drives a ScreenWorker end to end under Robolectric. A granted media projection and a shadow
 * microphone feed it, and its listener pushes each status into a queue. startWorker must set the
 * context, projection, listener, profile and output before start. The test then waits for status
 * 2, lets it record, waits for status 0 after release, and reads the written file back to count
 * the records of each track.
 */
package io.vec.ngl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.vec.ngl.media.RecordingConfig;
import tv.shou.rec.RecordSettings;
import tv.shou.rec.host.ScreenCaptureConsent;

@RunWith(RobolectricTestRunner.class)
public class ScreenWorkerTest {

    /**
     * Filled from the worker's listener and drained with timed polls, so a status that never comes
     * fails the test after 20 s instead of hanging it.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

    private ScreenWorker startWorker(Application app, RecordingConfig config, String output) throws Exception {
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Uses the consent result data from ScreenCaptureConsent.grant, as the activity would
        // after the user agreed.
        MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, ScreenCaptureConsent.grant());
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        ScreenWorker worker = ScreenWorker.create(4);
        worker.setContext(app);
        worker.setMediaProjection(projection);
        worker.setListener(new ScreenListener() {
            @Override
            public void onStatus(int status, int reserved) {
                statuses.add(status);
            }

            @Override
            public void onMessage(String message) {
            }
        });
        worker.setProfile(config);
        worker.setOutput(output, null);
        worker.start();
        return worker;
    }

    @Test
    public void recordsVideoFramesAndAudioSamplesToTheOutputFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The preference and the microphone permission are both set before the config is created
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_audio_source", "1").apply();
        // A microphone that gives 10 ms of a constant signal per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Paces reads at about 10 ms, so 1.5 s of recording gives roughly 150 reads,
                    // well above the more than 10 audio records asserted later.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    // The absolute put leaves the buffer position unchanged. Every byte is 7,
                    // which the track 0 check below reads back.
                    buffer.put(i, (byte) 7);
                }
                return sizeInBytes;
            }
        });
        RecordingConfig config = RecordSettings.createConfigWithOutputFormat(app, 0);
        File output = new File(app.getFilesDir(), "screen.mkv");

        ScreenWorker worker = startWorker(app, config, output.getPath());
        // poll returns null on timeout, and unboxing that null throws, so a missing status fails
        // the test either way.
        assertEquals(2, (int) statuses.poll(20, TimeUnit.SECONDS));
        // Real time, so the worker threads record for about a second and a half.
        Thread.sleep(1500);
        worker.release();
        assertEquals(0, (int) statuses.poll(20, TimeUnit.SECONDS));

        // Audio is the first track, the raw YUV 4:2:0 frames the second.
        Map<Integer, Integer> samples = new HashMap<>();
        int frameSize = -1;
        try (DataInputStream in = new DataInputStream(new FileInputStream(output))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            assertEquals("NGLM", new String(magic, "US-ASCII"));
            // The header is length-prefixed, so its int length is read and that many bytes are
            // skipped.
            in.skipBytes(in.readInt());
            while (true) {
                int track;
                try {
                    // End of file at a record boundary ends the loop. An end of file inside a
                    // record escapes from readFully and fails the test.
                    track = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                // The long and the byte of each record are read only to step past them.
                in.readLong();
                in.readByte();
                int size = in.readInt();
                byte[] data = new byte[size];
                in.readFully(data);
                // Counts records per track number, starting a track at 1 the first time it
                // appears.
                samples.put(track, samples.containsKey(track) ? samples.get(track) + 1 : 1);
                if (track == 1) {
                    // Keeps the size of the last video record; every frame of the stream is
                    // expected to have the same size.
                    frameSize = size;
                } else {
                    assertEquals(7, data[0]);
                }
            }
        }
        assertTrue(samples.get(0) > 10);
        assertTrue(samples.get(1) > 2);
        // A YUV 4:2:0 frame is a full-size luma plane plus two quarter-size chroma planes, so
        // width times height times 3/2. For example, 1280x720 gives 921,600 + 460,800 = 1,382,400
        // bytes.
        assertEquals(config.getVideoWidth() * config.getVideoHeight() * 3 / 2, frameSize);
    }
}
