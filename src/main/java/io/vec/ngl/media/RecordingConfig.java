/*
 * Holds the video, audio and text settings for one recording and derives dependent values from a
 * few inputs. A config is built with forDevice(type). setVideoConfig turns a quality step and a
 * bitrate into a resolution and a capped bitrate. setAudioMode picks the sample rate, channel
 * layout, bitrate and minimum record buffer size. setPreviewSize fits the draw quad to the surface
 * aspect ratio. deviceType and videoMode add further caps, and every setter returns at once after
 * freeze(), so values read later stay fixed.
 */
package io.vec.ngl.media;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class RecordingConfig {
    public interface ConfigListener {
        void onConfigChanged(RecordingConfig config);
    }

    // vertex and texture coords
    private float[] textureCoords = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };
    /**
     * Default quad spans all of clip space from -1 to 1, with corners in the same order as
     * textureCoords; setPreviewSize replaces this array with a scaled one.
     */
    private float[] vertexCoords = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

    // video related data
    private boolean hasVideo = true;
    /**
     * 0 uses the video encoder in RecordingSession; 1 selects direct input there, and
     * setVideoConfig forces it when video is off.
     */
    private int videoMode = 0;
    private int frameRate = 30;
    private int videoBitRate = 8 * 1024 * 1024;
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int keyFrameInterval = 1;
    private int rotation = 0;
    /**
     * Value 3 makes setPreviewSize swap the stored width and height.
     */
    private int profile = 2;
    private boolean preview = false;
    private boolean mirror = false;
    /**
     * When set, setPreviewSize resizes the video itself to the surface ratio instead of shrinking
     * the quad.
     */
    private boolean keepAspect = false;

    // audio related data
    private boolean audioEnabled = true;
    /**
     * 0 means no audio, 1 pads silence while paused, and 8 selects 48000 Hz stereo in
     * setAudioMode.
     */
    private int audioMode = 0;
    private int audioSampleRate = 48000;
    private int audioBitRate = 64 * 1000;
    private int audioChannelMask = AudioFormat.CHANNEL_IN_MONO;
    private int audioChannelCount = 2;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Computed once at construction from the defaults (48000 Hz, mono, 16-bit) and recomputed by
     * each setAudioMode call.
     */
    private int audioBufferSize = AudioRecord.getMinBufferSize(audioSampleRate, audioChannelMask, audioEncoding);

    // text related data
    private boolean textEnabled = false;

    /**
     * Set by freeze(); once true, every setter in this class returns without changing anything.
     */
    private boolean frozen = false;
    /**
     * 104 and 102 trigger overrides in the setters, and the value also reaches the muxer through
     * getDeviceType.
     */
    private int deviceType = 0;
    private ConfigListener listener;

    /**
     * The constructor is private, so this is the only way to build a config; all other fields keep
     * their declared defaults.
     */
    public static RecordingConfig forDevice(int type) {
        RecordingConfig res = new RecordingConfig();
        res.deviceType = type;
        return res;
    }

    private RecordingConfig() {
    }

    public void freeze() {
        frozen = true;
    }

    public float[] getTextureCoords() {
        return textureCoords;
    }

    public float[] getVertexCoords() {
        return vertexCoords;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public int getVideoMode() {
        return videoMode;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public int getRotation() {
        return rotation;
    }

    public int getProfile() {
        return profile;
    }

    public boolean isPreview() {
        return preview;
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public int getAudioMode() {
        return audioMode;
    }

    /**
     * Only audioMode 1 pads: RecordingSession then writes zeros instead of recorded audio while
     * paused.
     */
    public boolean padsSilence() {
        return audioMode == 1;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioChannelMask() {
        return audioChannelMask;
    }

    public int getAudioEncoding() {
        return audioEncoding;
    }

    public int getAudioBufferSize() {
        return audioBufferSize;
    }

    public boolean isTextEnabled() {
        return textEnabled;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * videoQuality picks one of six preset sizes (240, 320, 480, 640, 720, 1080), and any other
     * value leaves the current size untouched. videoBitsPerSec is multiplied by 1024, so 4000
     * gives 4,096,000. releaseOnPause is stored as the preview flag.
     */
    public void setVideoConfig(boolean videoEnabled, int videoMode, int videoQuality, int videoBitsPerSec, boolean releaseOnPause) {
        if (frozen) {
            return;
        }

        this.hasVideo = videoEnabled;
        // Without video, mode 1 is forced, so the session takes the direct-input path and the
        // mode-1 caps below apply.
        this.videoMode = this.hasVideo ? videoMode : 1;

        if (videoQuality == 240) {
            // 240p
            videoWidth = 416;
            videoHeight = 240;
        }
        else if (videoQuality == 320) {
            // 320p
            videoWidth = 576;
            videoHeight = 320;
        }
        else if (videoQuality == 480) {
            // 480p
            videoWidth = 864;
            videoHeight = 480;
        }
        else if (videoQuality == 640) {
            // 640p
            videoWidth = 1136;
            videoHeight = 640;
        }
        else if (videoQuality == 720) {
            // 720p
            videoWidth = 1280;
            videoHeight = 720;
        }
        else if (videoQuality == 1080) {
            // 1080p
            videoWidth = 1920;
            videoHeight = 1080;
        }

        frameRate = 30;
        videoBitRate = videoBitsPerSec * 1024;
        preview = releaseOnPause;

        // Device 104 clamps by quality: 720 and above become 1280x720 at no more than 2,048,000;
        // 480 to 719 keep their size at no more than 1,536,000; lower steps stay at no more than
        // 819,200. So 1080 with 4000 ends as 1280x720 at 2,048,000.
        if (deviceType == 104) {
            if (videoQuality >= 720) {
                // 720p
                videoWidth = 1280;
                videoHeight = 720;

                if (videoBitRate >= 2 * 1024 * 1000) {
                    videoBitRate = 2 * 1024 * 1000;
                }
            }
            else if (videoQuality >= 480) {
                if (videoBitRate >= 3 * 512 * 1000) {
                    videoBitRate = 3 * 512 * 1000;
                }
            }
            else {
                // 576x320 and lower
                if (videoBitRate >= 1600 * 512) {
                    videoBitRate = 1600 * 512;
                }
            }
        }

        // Runs after the device caps: quality 480 or more becomes 864x480, and the bitrate is
        // capped at 4,194,304.
        if (this.videoMode == 1) {
            if (videoQuality >= 480) {
                // 864x480
                videoWidth = 864;
                videoHeight = 480;
            }

            if (videoBitRate >= 4 * 1024 * 1024) {
                videoBitRate = 4 * 1024 * 1024;
            }
        }
    }

    /**
     * Mode 0 disables audio. Mode 8 gives 48000 Hz stereo at 128,000 bps, and every other mode
     * gives 44100 Hz mono at 64,000 bps. AudioRecord is then asked for the minimum buffer size for
     * the new values, and the device overrides come last so they win.
     */
    public void setAudioMode(int audioMode) {
        if (frozen) {
            return;
        }

        // audio stream present by default
        this.audioEnabled = audioMode != 0;
        this.audioMode = audioMode;
        if (this.audioMode == 8) {
            this.audioSampleRate = 48000;
            audioChannelCount = 2;
        }
        else {
            this.audioSampleRate = 44100;
            audioChannelCount = 1;
        }
        if (audioChannelCount == 2) {
            audioBitRate = 128 * 1000;
            audioChannelMask = AudioFormat.CHANNEL_IN_STEREO;
        }
        else {
            audioBitRate = 64 * 1000;
            audioChannelMask = AudioFormat.CHANNEL_IN_MONO;
        }
        audioBufferSize = AudioRecord.getMinBufferSize(audioSampleRate, audioChannelMask, audioEncoding);

        // Device 104 keeps the chosen rate and channels but always ends at 64000 bps; device 102
        // always ends with audio disabled and mode 0.
        if (deviceType == 104) {
            audioBitRate = 64000;
        }
        else if (deviceType == 102) {
            this.audioMode = 0;
            audioEnabled = false;
        }

        // Notified after all overrides, so the listener sees the final values.
        if (listener != null) {
            listener.onConfigChanged(this);
        }
    }

    public void setTextEnabled(boolean text) {
        if (frozen) {
            return;
        }

        this.textEnabled = text;
    }

    public void setRotation(int rotation) {
        if (frozen) {
            return;
        }

        this.rotation = rotation;
    }

    public void setProfile(int profile) {
        if (frozen) {
            return;
        }

        this.profile = profile;
    }

    /**
     * Rebuilds vertexCoords so the video keeps its shape on a width x height surface.
     * videoAspectRatio compares the video ratio with the surface ratio: video 1280x720 on a
     * 1080x1920 surface gives 1280*1920/(720*1080) = 3.16.
     */
    public void setPreviewSize(int width, int height) {
        if (frozen) {
            return;
        }

        if (profile == 3) {
            // swap video width and height
            int tmp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = tmp;
        }

        // surface aspect ratio stretches video output if surface is different than video ratio
        float videoAspectRatio = (videoWidth * height) / (float) (videoHeight * width);

        // The video size is changed to the surface ratio and rounded down to multiples of 32, and
        // the quad then fills the surface. For 1280x720 on 1080x1920, the height min(720,1920)=720
        // rounds to 704, and the width 704*1080/1920=396 rounds to 384.
        if (keepAspect) {
            if (videoAspectRatio > 1) {
                // portrait
                videoHeight = (Math.min(videoHeight, height) >> 5) << 5;
                videoWidth = (((videoHeight * width) / height) >> 5) << 5;
            }
            else {
                // landscape
                videoWidth = (Math.min(videoWidth, width) >> 5) << 5;
                videoHeight = (((videoWidth * height) / width) >> 5) << 5;
            }
            videoAspectRatio = 1;
        }

        float stretchX = 2f;
        float stretchY = 2f;
        float origoX = -1f;
        float origoY = -1f;

        // A ratio above 1 narrows x: 3.16 gives x from -0.316 to 0.316 at full height. Otherwise y
        // is scaled, and a ratio of exactly 1 keeps the full quad.
        if (videoAspectRatio > 1) {
            // portrait
            origoX = (origoX / videoAspectRatio);
            stretchX = (stretchX / videoAspectRatio);
        }
        else {
            // landscape
            origoY = (origoY * videoAspectRatio);
            stretchY = (stretchY * videoAspectRatio);
        }

        vertexCoords = new float[] {
            origoX, origoY,                 // bottom left
            origoX + stretchX, origoY,      // bottom right
            origoX, origoY + stretchY,      // top left
            origoX + stretchX, origoY + stretchY,    // top right
        };
    }

    public void setMirror(boolean mirror) {
        if (frozen) {
            return;
        }

        this.mirror = mirror;
    }

    public void setKeepAspect(boolean keepAspect) {
        if (frozen) {
            return;
        }

        this.keepAspect = keepAspect;
    }
}
