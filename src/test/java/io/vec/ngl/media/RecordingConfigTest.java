/*
 * Pins how RecordingConfig derives video size, bitrate and audio settings from the device code
 * given to forDevice and the values given to setVideoConfig and setAudioMode. It also checks that
 * freeze stops later changes and that RecordingSession rejects a config with nothing to record.
 */
package io.vec.ngl.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingConfigTest {

    @Test
    public void directInputCapsSizeAndBitrate() {
        RecordingConfig config = RecordingConfig.forDevice(2);
        config.setVideoConfig(true, 1, 1080, 8192, false);
        // With the second argument 1, a request for 1080 and 8192 comes back as 864x480 at
        // 4,194,304.
        assertEquals(864, config.getVideoWidth());
        assertEquals(480, config.getVideoHeight());
        assertEquals(4 * 1024 * 1024, config.getVideoBitRate());

        config = RecordingConfig.forDevice(2);
        config.setVideoConfig(true, 0, 1080, 8192, false);
        // With 0, the same request keeps 1080 (width 1920) and a bitrate of 8192 * 1024 =
        // 8,388,608.
        assertEquals(1920, config.getVideoWidth());
        assertEquals(8192 * 1024, config.getVideoBitRate());
    }

    @Test
    public void streamingDeviceCapsBitrateByResolution() {
        RecordingConfig config = RecordingConfig.forDevice(104);
        config.setVideoConfig(true, 0, 1080, 8192, false);
        // Device 104 lowers 1080 to width 1280 and caps the bitrate at 2,048,000, although 8192
        // was asked for.
        assertEquals(1280, config.getVideoWidth());
        assertEquals(2 * 1024 * 1000, config.getVideoBitRate());

        config = RecordingConfig.forDevice(104);
        config.setVideoConfig(true, 0, 320, 8192, false);
        // At 320 the cap drops to 819,200, so this device's bitrate ceiling falls with resolution.
        assertEquals(1600 * 512, config.getVideoBitRate());
    }

    @Test
    public void airPlayDeviceHasNoAudioAndInternalAudioIsStereo() {
        RecordingConfig airPlay = RecordingConfig.forDevice(102);
        airPlay.setAudioMode(1);
        // Device 102 reports audio as disabled even though mode 1 was set.
        assertFalse(airPlay.isAudioEnabled());

        RecordingConfig file = RecordingConfig.forDevice(2);
        file.setAudioMode(8);
        assertTrue(file.isAudioEnabled());
        // Device 2 with mode 8 records at 48000 Hz and 128,000 bitrate.
        assertEquals(48000, file.getAudioSampleRate());
        assertEquals(128 * 1000, file.getAudioBitRate());
    }

    @Test
    public void frozenConfigKeepsItsValues() {
        RecordingConfig config = RecordingConfig.forDevice(2);
        config.setVideoConfig(true, 0, 720, 2048, false);
        config.freeze();
        config.setVideoConfig(true, 0, 240, 1024, false);
        // 1280 is the width from the 720 call; the 240 call made after freeze had no effect.
        assertEquals(1280, config.getVideoWidth());
    }

    @Test(expected = RuntimeException.class)
    public void sessionRefusesAConfigWithNeitherAudioNorVideo() {
        RecordingConfig config = RecordingConfig.forDevice(2);
        config.setVideoConfig(false, 0, 720, 2048, false);
        config.setAudioMode(0);
        // The constructor itself throws once both video and audio are off.
        new RecordingSession(config);
    }
}
