/*
 * Connects a RecordingConfig to a MediaImpl muxer with up to three tracks: video from an avc
 * encoder, audio read from a RemixRecord, and text. Callers set the listener and output and then
 * call start(), which builds the muxer, opens the recorder, adds the audio and text tracks,
 * configures the encoder and launches DrainThread. That thread reads one audio chunk and drains
 * the encoder per pass until stop() sets stopping, then drains once more with end of stream.
 * stop() waits for the thread before releasing anything, muxerStarted gates every sample write,
 * and in direct-input mode raw frames skip the encoder.
 */
package io.vec.ngl.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import io.vec.util.Logger;
import io.vec.util.FileUtils;
import io.vec.ngl.NGLImage;
import io.vec.ngl.NGLProgram;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

public class RecordingSession {
    private RecordingConfig config;
    private MediaImpl muxer;

    // video related data
    private MediaFormat videoFormat;
    private Surface inputSurface;
    private VideoEncoder videoEncoder;

    // audio related data
    private MediaFormat audioFormat;
    private RemixRecord audioRecord;
    /**
     * Read by the drain thread in encodeAudioFrame and written by pause() and resume().
     */
    private boolean paused;

    // text related data
    private MediaFormat textFormat;
    private int textTrack = -3;

    /* direct input: raw video frames are written to the muxer */
    private boolean directInput;

    /* muxer settings */
    private String outputPath;
    private Map<String, String> outputMetadata;

    // muxer and synchronization
    private int videoTrack = -1;
    /**
     * Negative means the track is not added yet. The sentinels differ (-1, -2, -3) so that a
     * missing audio or text track never equals a missing video track in the trackIndex ==
     * videoTrack tests of drainEncoder.
     */
    private int audioTrack = -2;
    /**
     * Set wherever the muxer is started (prepareAudio, prepareVideo, drainEncoder) and cleared in
     * stop().
     */
    private boolean muxerStarted = false;
    private DrainThread drainThread;
    private MediaImpl.Listener listener;

    // direct encoding buffers
    private ByteBuffer videoBuffer;
    private MediaCodec.BufferInfo videoBufferInfo;
    private ByteBuffer audioBuffer;
    private MediaCodec.BufferInfo audioBufferInfo;

    // text buffers
    private ByteBuffer textBuffer;
    private MediaCodec.BufferInfo textBufferInfo;

    // pause/resume stuff
    private byte[] silence;

    // stopping stuff
    private volatile boolean stopping;

    /**
     * Rejects a config with neither audio nor video; video mode 1 fixes direct input for the whole
     * session.
     */
    public RecordingSession(RecordingConfig config) {
        if (!config.isAudioEnabled() && !config.hasVideo()) {
            throw new RuntimeException("At least one audio or video stream needed!");
        }
        this.config = config;
        this.directInput = this.config.getVideoMode() == 1;
    }

    public void setListener(MediaImpl.Listener listener) {
        this.listener = listener;
    }

    public void setOutput(String path, Map<String, String> metadata) {
        this.outputPath = path;
        this.outputMetadata = metadata;
    }

    public void writeVideoFrame(NGLImage imageData) {
        if (config.hasVideo()) {
            // Direct input writes the raw frame to the muxer; otherwise it goes to the encoder
            // made in start(), which must have run first.
            if (directInput) {
                encodeVideoFrame(imageData);
            }
            else {
                videoEncoder.encodeImage(imageData);
            }
        }
    }

    public void writeTextData(byte[] text) {
        if (config.isTextEnabled()) {
            encodeTextFrame(text);
        }
    }

    /**
     * Affects recorded audio only when the config pads silence, because encodeAudioFrame then
     * writes this zero buffer. It is sized from the muxer, so start() comes first, and it is made
     * once and reused.
     */
    public void pause() {
        if (config.isAudioEnabled()) {
            if (silence == null) {
                this.silence = new byte[muxer.getAudioBufferSize()];
                FileUtils.fill(silence, (byte)0);
            }
            paused = true;
        }
    }

    public void resume() {
        if (config.isAudioEnabled()) {
            paused = false;
        }
    }

    /**
     * Without video, a program with null arguments is returned, so callers still get an object.
     */
    public NGLProgram getInputProgram() {
        if (config.hasVideo()) {
            return videoEncoder.createProgram(config.isPreview());
        }
        else {
            return new NGLProgram(null, null);
        }
    }

    public Surface getSurface() {
        return inputSurface;
    }

    /**
     * The muxer is built from the path and metadata given to setOutput, so that call comes first.
     */
    public void start() throws IOException {
        // setup muxer
        muxer = new MediaImpl(config.getDeviceType(), outputPath, outputMetadata, config.getVideoBitRate());
        muxer.setListener(listener);
        startInternal();
    }

    /**
     * The drain thread is joined before the muxer is touched, so no sample is written while it
     * stops. stop is called only on a started muxer, but release always runs.
     */
    public void stop() {
        stopInternal();
        if (muxer != null) {
            if (muxerStarted){
                muxerStarted = false;
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        // Reset so that a later start() adds the video, audio and text tracks again.
        videoTrack = -1;
        audioTrack = -2;
        textTrack = -3;
    }

    /**
     * The recorder must exist before prepareAudio reads its rate and channels. The audio and text
     * tracks are added before prepareVideo may start the muxer. The drain thread starts last, once
     * everything it uses is ready.
     */
    private void startInternal() throws IOException {
        // Cleared so that a session restarted after stop() runs its drain loop again.
        stopping = false;
        prepareAudioRecord();
        prepareAudio();
        prepareText();
        prepareVideo();
        drainThread = new DrainThread();
        drainThread.start();
    }

    private void stopInternal() {
        stopping = true;
        // Joining first lets the final end-of-stream drain finish before the encoder and recorder
        // are released.
        try { if (drainThread != null) drainThread.join(); } catch (Exception e) { Logger.exception("MediaMuxer", e); }
        releaseVideo();
        releaseAudio();
    }

    private void prepareVideo() throws IOException {
        if (config.hasVideo()) {
            videoFormat = MediaFormat.createVideoFormat("video/avc", config.getVideoWidth(), config.getVideoHeight());
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.getVideoBitRate());
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getKeyFrameInterval());

            videoEncoder = VideoEncoder.create("video/avc", directInput);

            this.videoEncoder.setConstantBitrate(config.isMirror());
            this.videoEncoder.configure(videoFormat);
            // Fetched after configure and before start; getSurface hands it to the caller.
            this.inputSurface = this.videoEncoder.getInputSurface();
            this.videoEncoder.start();

            // In direct input no encoder output format ever arrives, because drainEncoder returns
            // early for video. So the track uses the configured format and the muxer starts at
            // once.
            if (directInput && videoTrack < 0) {
                // add the video track to the muxer and start the muxer
                videoTrack = muxer.addTrack(videoFormat, true);
                muxer.start();
                muxerStarted = true;
            }
        }
    }

    private void releaseVideo() {
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    private void prepareAudio() {
        if (config.isAudioEnabled()) {
            // The format comes from the opened recorder, not the config, so prepareAudioRecord
            // must have run.
            audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioRecord.getSampleRate(), audioRecord.getChannelCount());
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.getAudioBitRate());

            if (audioTrack < 0) {
                audioTrack = muxer.addTrack(audioFormat, true);
            }

            // Audio-only recordings never see an encoder format change, so the muxer starts here.
            if (!config.hasVideo()) {
                muxer.start();
                muxerStarted = true;
            }
        }
    }

    private void prepareAudioRecord() {
        if (config.isAudioEnabled()) {
            // Also called from encodeAudioFrame to reopen the recorder after silence padding
            // released it.
            audioRecord = new RemixRecord(
                config.getAudioMode(),
                config.getAudioSampleRate(),
                config.getAudioChannelMask(),
                config.getAudioEncoding(),
                config.getAudioBufferSize());
            audioRecord.start();
        }
    }

    private void releaseAudio() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void prepareText() {
        if (config.isTextEnabled()) {
            textFormat = new MediaFormat();
            textFormat.setString(MediaFormat.KEY_MIME, "text/shou");
            if (textTrack < 0) {
                textTrack = muxer.addTrack(textFormat, false);
            }
        }
    }

    /**
     * Pulls ready output from the video encoder into the muxer. trackIndex is passed as
     * videoTrack, which is negative until the track is added, and the local copy is updated when
     * it is. Without endOfStream it returns on the first empty poll; with it, it first signals the
     * encoder and polls until the EOS flag or the wait limit.
     */
    private void drainEncoder(final VideoEncoder encoder, int trackIndex, boolean endOfStream) {
        Logger.verbose("MediaMuxer", "drainEncoder(" + endOfStream + ") " + trackIndex);
        if (encoder == null || !encoder.isCreated()) {
            return;
        }

        // Direct-input frames never pass through the encoder, so there is nothing to drain.
        if (directInput && trackIndex == videoTrack) {
            Logger.warn("MediaMuxer", "Using software encoder!");
            return;
        }

        if (endOfStream && trackIndex == videoTrack) {
            Logger.info("MediaMuxer", "Send EOS to encoder");
            encoder.signalEndOfStream();
        }

        // drain buffers
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        final int TIMEOUT_USEC = 10000;

        int countEosWait = 0;
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output available yet
                Logger.verbose("MediaMuxer", "INFO_TRY_AGAIN_LATER");
                if (endOfStream) {
                    Logger.verbose("MediaMuxer", "Spinning for EOS...");
                    // The counter is never reset, so the loop gives up on the 66th empty poll of
                    // this call, roughly 0.66 s of 10 ms waits.
                    if (countEosWait++ > 64) { // 64 * TIMEOUT_USEC = 640 ms
                        Logger.error("MediaMuxer", "Poor MediaCodec implementation, can't reach EOS!");
                        break;      // out of while
                    }
                }
                else {
                    break;      // out of while
                }
            }
            else if (encoder.isOutputBuffersChanged(encoderStatus)) {
                Logger.info("MediaMuxer", "INFO_OUTPUT_BUFFERS_CHANGED");
                encoderOutputBuffers = encoder.getOutputBuffers();
            }
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = encoder.getOutputFormat();
                Logger.info("MediaMuxer", "INFO_OUTPUT_FORMAT_CHANGED: " + newFormat);
                // The first format change supplies the video format, and the track is added only
                // once.
                if (trackIndex == videoTrack && videoTrack < 0) {
                    videoFormat = newFormat;
                    videoTrack = muxer.addTrack(videoFormat, directInput);
                    trackIndex = videoTrack;
                }

                // Starts the muxer once video has a track and audio is either off or already
                // added; start() adds the audio track, so in practice this waits only on video.
                if ((!config.isAudioEnabled() || (config.isAudioEnabled() && audioTrack >= 0)) &&
                        videoTrack >= 0 && !muxerStarted) {
                    muxer.start();
                    muxerStarted = true;
                }
            }
            else if (encoderStatus < 0) {
                // let's ignore it
                Logger.error("MediaMuxer", "Unexpected result from dequeueOutputBuffer: " + encoderStatus);
            }
            else { // encoderStatus >= 0
                Logger.verbose("MediaMuxer", "GOT DATA offset: %d, size: %d, trackIndex: %d, video: %d, audio: %d", bufferInfo.offset, bufferInfo.size, trackIndex, videoTrack, audioTrack);
                ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus, encoderOutputBuffers);
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                ((Buffer) encodedData).position(bufferInfo.offset);
                ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);

                // Codec config data is never written as a sample; it only builds the video track
                // if no format change has done so.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Logger.info("MediaMuxer", "BUFFER_FLAG_CODEC_CONFIG");

                    if (trackIndex == videoTrack && videoTrack < 0) {
                        // The config bytes are split in half, with the extra byte going to csd-1:
                        // 25 bytes give 12 and 13.
                        byte[] outData0 = new byte[bufferInfo.size / 2];
                        byte[] outData1 = new byte[bufferInfo.size - bufferInfo.size / 2];
                        encodedData.get(outData0, 0, outData0.length);
                        encodedData.get(outData1, 0, outData1.length);

                        // config data are csd-0 and csd-1 components
                        videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(outData0));
                        videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(outData1));
                        videoTrack = muxer.addTrack(videoFormat, false);
                        trackIndex = videoTrack;
                    }

                    if ((!config.isAudioEnabled() || (config.isAudioEnabled() && audioTrack >= 0)) &&
                            videoTrack >= 0 && !muxerStarted) {
                        muxer.start();
                        muxerStarted = true;
                    }
                }
                else if (bufferInfo.size != 0) {
                    // write the stream data
                    if (muxerStarted) {
                        // Data arriving before the muxer starts is dropped, though its buffer is
                        // still released below.
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        Logger.verbose("MediaMuxer", "sent " + bufferInfo.size + " bytes to muxer");
                    }
                }

                // Each dequeued buffer goes back to the encoder, written or not, so the encoder
                // keeps output buffers to fill.
                encoder.releaseOutputBuffer(encoderStatus, false);

                // The EOS flag ends the loop either way; without endOfStream it means the encoder
                // stopped on its own.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Logger.error("MediaMuxer", "Poor MediaCodec implementation, reached EOS unexpectedly!");
                        break;      // out of while
                    }
                    else {
                        Logger.info("MediaMuxer", "EOS reached!");
                        break;      // out of while
                    }
                }
            }
        }
    }

    /**
     * Used only for direct input: writes one unencoded frame to the video track and drops frames
     * that come before the muxer starts.
     */
    private void encodeVideoFrame(NGLImage imageData) {
        if (!config.hasVideo() || !muxerStarted) {
            return;
        }

        if (videoBuffer == null) {
            // A 4:2:0 frame takes width*height*3/2 bytes, so 864x480 gives 622,080. The buffer is
            // made once, so its size is fixed at the first frame.
            int bufferSize = config.getVideoWidth() * config.getVideoHeight() * 3 / 2;       // YUV 4:2:0
            videoBuffer = ByteBuffer.allocateDirect(bufferSize);
            videoBufferInfo = new MediaCodec.BufferInfo();
        }

        ((Buffer) videoBuffer).clear();
        imageData.copyTo(videoBuffer, -1, 19);
        // The offset and size are the position and limit that copyTo leaves, and the image
        // timestamp is divided by 1000.
        videoBufferInfo.set(videoBuffer.position(), videoBuffer.limit(),
                            imageData.getTimestamp() / 1000L, 0);

        muxer.writeSampleData(videoTrack, videoBuffer, videoBufferInfo);
    }

    /**
     * Called once per DrainThread pass and makes one audio sample from the recorder or from
     * silence. The timestamp is taken before the read, from System.nanoTime in microseconds.
     */
    private void encodeAudioFrame() {
        if (!config.isAudioEnabled() || !muxerStarted) {
            return;
        }

        if (audioBuffer == null) {
            audioBuffer = ByteBuffer.allocateDirect(muxer.getAudioBufferSize());
            audioBufferInfo = new MediaCodec.BufferInfo();
        }

        ((Buffer) audioBuffer).clear();

        // obtain timestamp in micro seconds
        long timestamp = System.nanoTime() / 1000L;

        int bytesRead = 0;
        // paused is set only by pause(), which creates silence first. The recorder is released
        // while padding and reopened on the first read after resume.
        if (paused && config.padsSilence()) {
            // switch to dummy mode, release the audio device
            if (audioRecord != null && audioRecord.usesAudioRecord()) {
                releaseAudio();
            }

            // fill dummy data
            audioBuffer.put(silence);
            ((Buffer) audioBuffer).rewind();
            bytesRead = silence.length;
        }
        else {
            // recording mode, audio device is needed
            if (audioRecord == null) {
                prepareAudioRecord();
            }
            // Reads at most the buffer capacity, since clear() left the position at 0 and the
            // limit at capacity.
            bytesRead = audioRecord.read(audioBuffer, audioBuffer.remaining());
        }

        // A zero or negative read writes nothing; a positive count becomes the sample size.
        if (bytesRead > 0) {
            ((Buffer) audioBuffer).limit(bytesRead);
            audioBufferInfo.set(audioBuffer.position(), audioBuffer.limit(), timestamp, 0);
            muxer.writeSampleData(audioTrack, audioBuffer, audioBufferInfo);
        }
    }

    private void encodeTextFrame(byte[] text) {
        if (!config.isTextEnabled() || !muxerStarted) {
            return;
        }

        // A new direct buffer per call, sized to the text.
        textBuffer = ByteBuffer.allocateDirect(text.length);
        textBufferInfo = new MediaCodec.BufferInfo();

        // obtain timestamp in micro seconds
        long timestamp = System.nanoTime() / 1000L;

        // After put, clear() moves the position back to 0, and the limit is set to the text
        // length, so the sample covers exactly the text bytes.
        textBuffer.put(text);
        ((Buffer) textBuffer).clear();
        ((Buffer) textBuffer).limit(text.length);
        textBufferInfo.set(textBuffer.position(), textBuffer.limit(), timestamp, 0);
        muxer.writeSampleData(textTrack, textBuffer, textBufferInfo);
    }

    /* thread for muxing process */
    private class DrainThread extends Thread {
        /**
         * With direct input and no audio every pass would do nothing, so the thread ends at once.
         */
        @Override
        public void run() {
            // nothing to drain with direct input and no audio
            if (!config.isAudioEnabled() && directInput) {
                return;
            }

            // Without video, drainEncoder returns at once because videoEncoder is null, so each
            // pass only moves audio.
            while (!stopping) {
                encodeAudioFrame();
                drainEncoder(videoEncoder, videoTrack, false);
            }

            // last video frame
            drainEncoder(videoEncoder, videoTrack, true);
        }
    }
}
