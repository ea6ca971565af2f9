/*
 * Records audio through the platform AudioRecord and, when that cannot be initialised on API 17 or
 * newer, through a native recorder instead. The choice is made once in the constructor. After
 * that, start, stop, read and release each pick the backend by whether audioRecord is null. The
 * sample rate and channel count worked out in the constructor are kept for callers.
 */
package io.vec.ngl.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;

import io.vec.util.Logger;
import io.vec.ngl.NativeLoader;

import java.nio.ByteBuffer;
import java.util.Locale;

public class RemixRecord {
	@SuppressWarnings("unused")
	private int mNativeContext;

	static {
		NativeLoader.loadLibraries();
	}

	private native boolean nativeAllocate(int aAudioSource,
			int aSampleRate, int aNumChannels);

	private native boolean nativeStart();

	private native boolean nativeStop();

	private native boolean nativeRelease();

	private native int nativeRead(ByteBuffer dst, int len);

	/**
	 * Non-null means the platform recorder is in use; null means the native recorder is.
	 */
	private AudioRecord audioRecord;

	private int sampleRate;
	private int channelCount;
	private boolean useNativeFallback;

	public RemixRecord(int audioSource, int sampleRateInHz, int channelConfig,
			int audioFormat, int bufferSizeInBytes) {
		Logger.debug("RemixRecord", "", audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);

		this.sampleRate = sampleRateInHz;
		// Mono and default map to 1 channel and stereo to 2. Any other config leaves channelCount
		// at 0, and that is the value passed to nativeAllocate.
		switch (channelConfig) {
		case AudioFormat.CHANNEL_IN_DEFAULT:
		case AudioFormat.CHANNEL_IN_MONO:
			channelCount = 1;
			break;
		case AudioFormat.CHANNEL_IN_STEREO:
			channelCount = 2;
			break;
		default:
			break;
		}

		try {
			audioRecord = new AudioRecord(audioSource, this.sampleRate,
					channelConfig, audioFormat, bufferSizeInBytes);
			// A construction that does not throw can still leave the recorder uninitialised. It is
			// released and nulled so the fallback below is tried.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			audioRecord = null;
		}

		// The native recorder is tried only when AudioRecord failed on API 17 or newer. If it also
		// fails, or is not there below API 17, the constructor throws.
		if (audioRecord == null) {
			Logger.debug("RemixRecord", "Fallback to RemixRecord!");
			// The && short-circuits, so nativeAllocate is never called below API 17.
			useNativeFallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && nativeAllocate(audioSource,
					this.sampleRate, channelCount);
			if (!useNativeFallback) {
				throw new IllegalArgumentException(String.format(Locale.US,
						"Can't allocate RemixRecord (%d, %d, %d) !",
						audioSource, sampleRateInHz, channelConfig));
			}
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void start() {
		if (audioRecord != null) {
			audioRecord.startRecording();
		} else {
			nativeStart();
		}
	}

	public void stop() {
		if (audioRecord != null) {
			audioRecord.stop();
		} else {
			nativeStop();
		}
	}

	public int read(ByteBuffer dst, int len) {
		// Returns the byte count or error code from whichever backend the constructor selected.
		return audioRecord != null ? audioRecord.read(dst, len) : nativeRead(
				dst, len);
	}

	public boolean usesAudioRecord() {
		return audioRecord != null;
	}

	/**
	 * Frees only the backend that was selected.
	 */
	public void release() {
		if (audioRecord != null) {
			audioRecord.release();
		} else {
			nativeRelease();
		}
	}
}
