/*
 * Wraps an Android MediaCodec video encoder that either takes GL-rendered NGLImage frames copied
 * into codec input buffers, or, in the other mode, never creates a codec. configure picks an
 * encoder and, before API 18, a color format the shaders can produce. createProgram then builds a
 * GL program that turns rendered RGBA into that format and records the byte size of one frame, and
 * encodeImage reads pixels into a dequeued input buffer and queues it. Callers drain the encoded
 * output through dequeueOutputBuffer, getOutputBuffer and releaseOutputBuffer. Order matters:
 * create, setConstantBitrate, configure, createProgram, start, then frames, signalEndOfStream,
 * stop and release, because each later step reads fields that an earlier one sets.
 */
package io.vec.ngl.media;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import io.vec.util.Logger;
import io.vec.ngl.NGLImage;
import io.vec.ngl.NGLProgram;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from the static create factory, and sourceType is assigned only in the
 * constructor, so the mode never changes. On API 18 and later the codec is configured with
 * COLOR_FormatSurface, and createProgram skips its color-format switch.
 */
public class VideoEncoder {
    // In this mode no codec is created, so configure/start/stop/release do nothing
    private static final int SOURCE_SURFACE = 1;
    /**
     * Buffer mode, where configure creates the codec and start, stop and release act on it.
     */
    private static final int SOURCE_OES = 0;

    /**
     * Stays null until configure runs in buffer mode; isCreated reports this, and every method
     * that calls it without a null check needs it set.
     */
    private MediaCodec codec;
    /**
     * Read only by configureBitrateMode during configure, so changing it later has no effect on an
     * already configured codec.
     */
    private boolean constantBitrate;
    /**
     * Taken from the format in configure; createProgram multiplies these to get frameBufferSize.
     */
    private int width;
    private int height;
    /**
     * Chosen by selectColorFormat. It selects the shader pair in createProgram and is passed to
     * NGLImage.readPixels for every frame.
     */
    private int colorFormat;
    /**
     * Set to -1 for every YUV and 24-bit case and to the color format itself for the two 32-bit
     * cases; handed to readPixels together with colorFormat.
     */
    private int pixelFormat;
    /**
     * Byte length queued for each frame. Only the switch in createProgram sets it, so it stays 0
     * if that switch is never reached.
     */
    private int frameBufferSize;
    private int sourceType;
    private String mimeType;

    private VideoEncoder(String mimeType, int sourceType) {
        this.mimeType = mimeType;
        this.sourceType = sourceType;
    }

    /**
     * surfaceInput true picks the mode in which no codec is created; false picks the buffer mode.
     */
    public static final VideoEncoder create(String mimeType, boolean surfaceInput) {
        return surfaceInput ? new VideoEncoder(mimeType, SOURCE_SURFACE) : new VideoEncoder(mimeType, SOURCE_OES);
    }

    /**
     * In buffer mode with a video MIME in the format, this picks an encoder by name, reads the
     * size, and writes the bitrate mode and KEY_COLOR_FORMAT into the caller's own format object
     * before configuring. For other MIME types it takes the platform's default encoder for the
     * mimeType field. The "video/" test reads the format's MIME, but the encoder is always
     * searched by the field.
     */
    public void configure(MediaFormat format) throws IOException {
        if (sourceType == SOURCE_SURFACE) {
            return;
        }

        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            MediaCodecInfo codecInfo = selectEncoder(mimeType);
            codec = MediaCodec.createByCodecName(codecInfo.getName());
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);

            // Runs before codec.configure so that the chosen bitrate mode is in the format the
            // codec receives.
            configureBitrateMode(format, codecInfo, mimeType);

            colorFormat = selectColorFormat(codecInfo, mimeType);
            Logger.verbose("MediaEncoder", "configure: %d, %d, %d", width, height, colorFormat);

            // Written into the format so that the codec expects the same buffer layout that the
            // program from createProgram produces.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

        } else {
            codec = MediaCodec.createEncoderByType(mimeType);
        }
        // No output surface or crypto is given; the ENCODE flag makes the codec an encoder.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Returns a codec input surface only in buffer mode on API 18 or later, and null otherwise.
     * MediaCodec allows createInputSurface only after configure and before start.
     */
    @SuppressLint("NewApi")
    public Surface getInputSurface() {
        if (sourceType != SOURCE_SURFACE && isJellyBeanMr2OrLater()) {
            return codec.createInputSurface();
        }
        return null;
    }

    /**
     * Acts only on API 21 and later, where EncoderCapabilities exist. It requests CBR or VBR
     * according to constantBitrate and leaves KEY_BITRATE_MODE unset when the codec lacks that
     * mode, so the codec's default applies.
     */
    @SuppressLint("NewApi")
    private void configureBitrateMode(MediaFormat format, MediaCodecInfo codecInfo, String mimeType) {
        if (isLollipopOrLater()) {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
            if (constantBitrate) {
                if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                }
            } else {
                if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                }
            }
        }
    }

    /**
     * Takes effect only if called before configure.
     */
    public void setConstantBitrate(boolean constantBitrate) {
        this.constantBitrate = constantBitrate;
    }

    /**
     * Needs a configured codec in buffer mode.
     */
    public void start() {
        if (sourceType == SOURCE_SURFACE) {
            return;
        }
        codec.start();
    }

    /**
     * The null check lets stop run even when configure never created a codec.
     */
    public void stop() {
        if (sourceType == SOURCE_SURFACE) {
            return;
        }
        if (codec != null) {
            codec.stop();
        }
    }

    public void release() {
        if (sourceType == SOURCE_SURFACE) {
            return;
        }
        // Same null guard as stop, so release is harmless after a failed or skipped configure.
        if (codec != null) {
            codec.release();
        }
    }

    /**
     * Returns null on API 21 and later, where per-index getters replace buffer arrays. Callers
     * pass the result straight to getInputBuffer, which ignores the array on those versions.
     */
    public ByteBuffer[] getInputBuffers() {
        if (isLollipopOrLater()) {
            return null;
        }
        return codec.getInputBuffers();
    }

    /**
     * Before API 21 this indexes the array from getInputBuffers. On API 21 and later the array
     * argument is unused and may be null.
     */
    @SuppressLint("NewApi")
    public ByteBuffer getInputBuffer(int index, ByteBuffer[] buffers) {
        if (isLollipopOrLater()) {
            return codec.getInputBuffer(index);
        }
        return buffers[index];
    }

    /**
     * Same split as getInputBuffers; before API 21 the array must be fetched again when
     * isOutputBuffersChanged is true.
     */
    public ByteBuffer[] getOutputBuffers() {
        if (isLollipopOrLater()) {
            return null;
        }
        return codec.getOutputBuffers();
    }

    /**
     * Before API 21 this indexes the caller's array, which must be the current one from
     * getOutputBuffers.
     */
    @SuppressLint("NewApi")
    public ByteBuffer getOutputBuffer(int index, ByteBuffer[] buffers) {
        if (isLollipopOrLater()) {
            return codec.getOutputBuffer(index);
        }
        return buffers[index];
    }

    /**
     * Takes the raw result of dequeueOutputBuffer. When it is true, a caller on a pre-21 device
     * must refetch getOutputBuffers before using any later index.
     */
    public boolean isOutputBuffersChanged(int outputBufferIndex) {
        return outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
    }

    /**
     * Returns a buffer index of at least 0, or a negative INFO_ code such as INFO_TRY_AGAIN_LATER
     * or INFO_OUTPUT_BUFFERS_CHANGED. timeoutUs is in microseconds.
     */
    public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, int timeoutUs) {
        return codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
    }

    /**
     * Always false in the surface mode, because configure returns there before assigning codec.
     */
    public boolean isCreated() {
        return codec != null;
    }

    /**
     * The codec was configured with a null surface, so render has nothing to draw to. Every
     * dequeued output index must be returned here or the codec runs out of buffers.
     */
    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    /**
     * On API 18 and later this calls signalEndOfInputStream. Earlier versions queue an empty
     * buffer flagged END_OF_STREAM through queueImage; if no input buffer frees within
     * queueImage's 10 ms wait, the flag is not sent.
     */
    @SuppressLint("NewApi")
    public void signalEndOfStream() {
        if (isJellyBeanMr2OrLater()) {
            codec.signalEndOfInputStream();
        } else {
            queueImage(null, true);
        }
    }

    /**
     * Returns the codec's current output format, which gains its full details once
     * dequeueOutputBuffer has reported INFO_OUTPUT_FORMAT_CHANGED.
     */
    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    /**
     * If no input buffer frees within 10 ms, queueImage returns without queuing and the frame is
     * lost.
     */
    public void encodeImage(NGLImage image) {
        queueImage(image, false);
    }

    /**
     * Must follow configure because it reads colorFormat, width and height. In the surface mode it
     * always returns the RGBA-to-YUV program. In buffer mode on API 18 and later it returns before
     * setting pixelFormat or frameBufferSize. Before API 18, the switch over colorFormat picks the
     * shaders, the bytes per frame and the clear color, and yuv decides whether red and blue are
     * swapped before conversion.
     */
    public NGLProgram createProgram(boolean yuv) {
        NGLProgram program;

        if (sourceType == SOURCE_SURFACE) {
            // The vertex shader maps texcoord t to 1 - t, so t = 0 samples the top row at 1.0,
            // flipping the image vertically.
            String vertexShader = "precision mediump float;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_texcoord;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                    "  gl_Position = a_position;\n" +
                    "}\n";

            // These are BT.601 limited-range RGB-to-YCbCr coefficients. GLSL mat4 is column-major,
            // so each listed row is a column, giving Y = 0.257R + 0.504G + 0.098B + 0.0625 for an
            // opaque texel. White (1,1,1,1) becomes (0.9215, 0.5, 0.5, 1) and black becomes
            // (0.0625, 0.5, 0.5, 1).
            String fragmentShader = "precision mediump float;\n" +
                    "uniform sampler2D sampler_0;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0," +
                    "                             0.504,  -0.291, -0.368, 0.0," +
                    "                             0.098,   0.439, -0.071, 0.0," +
                    "                             0.0625,  0.500,  0.500, 1.0);" +
                    "void main() {\n" +
                    "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                    "}\n";

            program = new NGLProgram(vertexShader, fragmentShader);
            // This is the matrix's output for opaque black, so cleared areas encode as black.
            program.setClearColor(0.0625f, 0.500f, 0.500f, 1.0f);

        } else {

            // Here selectColorFormat returned COLOR_FormatSurface, which the switch below has no
            // case for. Returning early avoids the default branch's exception.
            if (isJellyBeanMr2OrLater()) {
                if (yuv) {
                    // Unlike the other vertex shaders, this one takes a vec2 texcoord and does not
                    // flip it.
                    String vertexShader = "attribute vec4 a_position;\n" +
                            "attribute vec2 a_texcoord;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  v_texcoord = a_texcoord;\n" +
                            "  gl_Position = a_position;\n" +
                            "}\n";
                    // Swaps red and blue only; no YUV conversion is done here.
                    String fragmentShader = "precision mediump float;\n" +
                            "uniform sampler2D sampler_0;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sampler_0, v_texcoord).bgra;\n" +
                            "}\n";

                    program = new NGLProgram(vertexShader, fragmentShader);

                } else {
                    program = new NGLProgram(null, null);
                }
                return program;
            }

            // Every format that isSupportedColorFormat accepts has a case here. The default throws
            // for anything else, for example colorFormat still at 0 because configure has not run.
            switch (colorFormat) {
                case CodecCapabilities.COLOR_Format24bitRGB888:
                    pixelFormat = -1;
                    // Three bytes per pixel: 640x480 gives 921,600.
                    frameBufferSize = width * height * 3;

                    String vertexShader = "precision mediump float;\n" +
                            "attribute vec4 a_position;\n" +
                            "attribute vec4 a_texcoord;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                            "  gl_Position = a_position;\n" +
                            "}\n";
                    // Samples the texture unchanged, so channels keep RGB order.
                    String fragmentShader = "precision mediump float;\n" +
                            "uniform sampler2D sampler_0;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
                            "}\n";

                    program = new NGLProgram(vertexShader, fragmentShader);
                    // Opaque black in plain RGB.
                    program.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    break;
                // Same size and flip as RGB888; only the fragment swizzle differs.
                case CodecCapabilities.COLOR_Format24bitBGR888:
                    pixelFormat = -1;
                    frameBufferSize = width * height * 3;

                    vertexShader = "precision mediump float;\n" +
                            "attribute vec4 a_position;\n" +
                            "attribute vec4 a_texcoord;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                            "  gl_Position = a_position;\n" +
                            "}\n";
                    // The .bgra swizzle swaps red and blue before the bytes are read back.
                    fragmentShader = "precision mediump float;\n" +
                            "uniform sampler2D sampler_0;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sampler_0, v_texcoord).bgra;\n" +
                            "}\n";

                    program = new NGLProgram(vertexShader, fragmentShader);
                    program.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    break;
                // All 4:2:0 and 4:1:1 layouts share one shader path and 1.5 bytes per pixel. Only
                // colorFormat, passed on to readPixels, tells them apart.
                case CodecCapabilities.COLOR_FormatYUV411Planar:
                case CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
                case CodecCapabilities.COLOR_FormatYUV420Planar:
                case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                case CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:

                    pixelFormat = -1;
                    // For 1280x720 this gives 1280*720*3/2 = 1,382,400 bytes.
                    frameBufferSize = width * height * 3 / 2;

                    // yuv true swaps red and blue before the matrix; false feeds the texel
                    // straight in. Both then write one YUVA value per pixel.
                    if (yuv) {
                        vertexShader = "precision mediump float;\n" +
                                "attribute vec4 a_position;\n" +
                                "attribute vec4 a_texcoord;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "void main() {\n" +
                                "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                                "  gl_Position = a_position;\n" +
                                "}\n";
                        fragmentShader = "precision mediump float;\n" +
                                "uniform sampler2D sampler_0;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0," +
                                "                             0.504,  -0.291, -0.368, 0.0," +
                                "                             0.098,   0.439, -0.071, 0.0," +
                                "                             0.0625,  0.500,  0.500, 1.0);" +
                                "void main() {\n" +
                                "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord).bgra;\n" +
                                "}\n";
                    } else {
                        vertexShader = "precision mediump float;\n" +
                                "attribute vec4 a_position;\n" +
                                "attribute vec4 a_texcoord;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "void main() {\n" +
                                "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                                "  gl_Position = a_position;\n" +
                                "}\n";
                        fragmentShader = "precision mediump float;\n" +
                                "uniform sampler2D sampler_0;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0," +
                                "                             0.504,  -0.291, -0.368, 0.0," +
                                "                             0.098,   0.439, -0.071, 0.0," +
                                "                             0.0625,  0.500,  0.500, 1.0);" +
                                "void main() {\n" +
                                "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                                "}\n";
                    }

                    program = new NGLProgram(vertexShader, fragmentShader);
                    // The YUV value of opaque black, matching the matrix output for (0,0,0,1).
                    program.setClearColor(0.0625f, 0.500f, 0.500f, 1.0f);
                    break;
                case CodecCapabilities.COLOR_FormatYUV422Planar:
                case CodecCapabilities.COLOR_FormatYUV422PackedPlanar:
                case CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
                case CodecCapabilities.COLOR_FormatYCbYCr:
                case CodecCapabilities.COLOR_FormatYCrYCb:
                case CodecCapabilities.COLOR_FormatCbYCrY:
                case CodecCapabilities.COLOR_FormatCrYCbY:
                case CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar:

                    pixelFormat = -1;
                    // 4:2:2 layouts use two bytes per pixel: 640x480 gives 614,400.
                    frameBufferSize = width * height * 2;
                    // Same shader choice as the 4:2:0 group; only frameBufferSize and the
                    // colorFormat handed to readPixels differ.
                    if (yuv) {
                        vertexShader = "precision mediump float;\n" +
                                "attribute vec4 a_position;\n" +
                                "attribute vec4 a_texcoord;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "void main() {\n" +
                                "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                                "  gl_Position = a_position;\n" +
                                "}\n";
                        fragmentShader = "precision mediump float;\n" +
                                "uniform sampler2D sampler_0;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0," +
                                "                             0.504,  -0.291, -0.368, 0.0," +
                                "                             0.098,   0.439, -0.071, 0.0," +
                                "                             0.0625,  0.500,  0.500, 1.0);" +
                                "void main() {\n" +
                                "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord).bgra;\n" +
                                "}\n";
                    } else {
                        vertexShader = "precision mediump float;\n" +
                                "attribute vec4 a_position;\n" +
                                "attribute vec4 a_texcoord;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "void main() {\n" +
                                "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                                "  gl_Position = a_position;\n" +
                                "}\n";
                        fragmentShader = "precision mediump float;\n" +
                                "uniform sampler2D sampler_0;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0," +
                                "                             0.504,  -0.291, -0.368, 0.0," +
                                "                             0.098,   0.439, -0.071, 0.0," +
                                "                             0.0625,  0.500,  0.500, 1.0);" +
                                "void main() {\n" +
                                "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                                "}\n";
                    }

                    program = new NGLProgram(vertexShader, fragmentShader);
                    program.setClearColor(0.0625f, 0.500f, 0.500f, 1.0f);
                    break;
                // 4:4:4 keeps full chroma, three bytes per pixel, the same size as 24-bit RGB.
                case CodecCapabilities.COLOR_FormatYUV444Interleaved:
                    pixelFormat = -1;
                    frameBufferSize = width * height * 3;
                    if (yuv) {
                        vertexShader = "precision mediump float;\n" +
                                "attribute vec4 a_position;\n" +
                                "attribute vec4 a_texcoord;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "void main() {\n" +
                                "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                                "  gl_Position = a_position;\n" +
                                "}\n";
                        fragmentShader = "precision mediump float;\n" +
                                "uniform sampler2D sampler_0;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0," +
                                "                             0.504,  -0.291, -0.368, 0.0," +
                                "                             0.098,   0.439, -0.071, 0.0," +
                                "                             0.0625,  0.500,  0.500, 1.0);" +
                                "void main() {\n" +
                                "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord).bgra;\n" +
                                "}\n";
                    } else {
                        vertexShader = "precision mediump float;\n" +
                                "attribute vec4 a_position;\n" +
                                "attribute vec4 a_texcoord;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "void main() {\n" +
                                "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                                "  gl_Position = a_position;\n" +
                                "}\n";
                        fragmentShader = "precision mediump float;\n" +
                                "uniform sampler2D sampler_0;\n" +
                                "varying vec2 v_texcoord;\n" +
                                "const mat4 RGBAtoYUVA = mat4(0.257,  -0.148,  0.439, 0.0," +
                                "                             0.504,  -0.291, -0.368, 0.0," +
                                "                             0.098,   0.439, -0.071, 0.0," +
                                "                             0.0625,  0.500,  0.500, 1.0);" +
                                "void main() {\n" +
                                "  gl_FragColor = RGBAtoYUVA * texture2D(sampler_0, v_texcoord);\n" +
                                "}\n";
                    }

                    program = new NGLProgram(vertexShader, fragmentShader);
                    // YUV black again, so the clear matches the conversion of an empty frame.
                    program.setClearColor(0.0625f, 0.500f, 0.500f, 1.0f);
                    break;
                case CodecCapabilities.COLOR_Format32bitBGRA8888:
                    // One of only two cases that pass colorFormat as pixelFormat. At four bytes
                    // per pixel, 1280x720 gives 3,686,400.
                    pixelFormat = colorFormat;
                    frameBufferSize = width * height * 4;

                    vertexShader = "precision mediump float;\n" +
                            "attribute vec4 a_position;\n" +
                            "attribute vec4 a_texcoord;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                            "  gl_Position = a_position;\n" +
                            "}\n";

                    fragmentShader = "precision mediump float;\n" +
                            "uniform sampler2D sampler_0;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sampler_0, v_texcoord).bgra;\n" +
                            "}\n";

                    // Swaps red and blue, with opaque black as the clear color.
                    program = new NGLProgram(vertexShader, fragmentShader);
                    program.setClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    break;
                case CodecCapabilities.COLOR_Format32bitARGB8888:
                    // Also four bytes per pixel, with pixelFormat equal to colorFormat as for
                    // BGRA.
                    pixelFormat = colorFormat;
                    frameBufferSize = width * height * 4;

                    vertexShader = "precision mediump float;\n" +
                            "attribute vec4 a_position;\n" +
                            "attribute vec4 a_texcoord;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n" +
                            "  gl_Position = a_position;\n" +
                            "}\n";

                    // The .argb swizzle rotates channels, so output r, g, b and a hold source a,
                    // r, g and b.
                    fragmentShader = "precision mediump float;\n" +
                            "uniform sampler2D sampler_0;\n" +
                            "varying vec2 v_texcoord;\n" +
                            "void main() {\n" +
                            "  gl_FragColor = texture2D(sampler_0, v_texcoord).argb;\n" +
                            "}\n";

                    program = new NGLProgram(vertexShader, fragmentShader);
                    // After the ARGB swizzle the first channel holds alpha, so (1,0,0,0) is opaque
                    // black in that layout.
                    program.setClearColor(1.0f, 0.0f, 0.0f, 0.0f);
                    break;
                default:
                    throw new RuntimeException("[MediaEncoder] Not supported color format! " + colorFormat);
            }
        }

        return program;
    }

    /**
     * Fetches the buffer arrays first for pre-21 lookups, then waits up to 10,000 microseconds for
     * a free input buffer. image may be null only when isEOS is true.
     */
    @SuppressLint("NewApi")
    private void queueImage(NGLImage image, boolean isEOS) {

        // fill the input data
        ByteBuffer[] codecInputBuffers = getInputBuffers();

        //-------Get input buffer from media codec-----
        int inputBufferIndex = codec.dequeueInputBuffer(10000);
        // A negative index means the wait timed out. Nothing is queued, and the frame or
        // end-of-stream marker is dropped.
        if (inputBufferIndex >= 0) {
            ByteBuffer buffer = getInputBuffer(inputBufferIndex, codecInputBuffers);
            // Sets position to 0 and limit to capacity, so writing starts at the buffer's
            // beginning.
            buffer.clear();
            // End-of-stream queues zero bytes stamped with System.nanoTime()/1000 in microseconds.
            // A frame instead reads pixels into the buffer and queues frameBufferSize bytes
            // stamped with the image timestamp divided by 1000, as queueInputBuffer takes
            // microseconds.
            if (isEOS) {
                codec.queueInputBuffer(
                        inputBufferIndex,
                        0,
                        0,
                        System.nanoTime() / 1000,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
            } else {
                //Get the data from the frame buffer
                image.readPixels(buffer, pixelFormat, colorFormat);

                //-------Enqueue input buffer to media codec-----
                codec.queueInputBuffer(
                        inputBufferIndex,
                        0,
                        frameBufferSize,
                        image.getTimestamp() / 1000,
                        0
                );
            }
        }
    }

    /**
     * Selects an encoder for a specific MIME type, skipping the "AVCEncoder" and
     * "OMX.google.h264.encoder" codecs and preferring "OMX.SEC.AVC.Encoder" or
     * "OMX.Exynos.AVC.Encoder" over the first match.
     *
     * @param mimeType the MIME type to encode
     * @return null if no codec matched
     */
    @SuppressLint("NewApi")
    private static MediaCodecInfo selectEncoder(String mimeType) {
        //  Find the codec to encode
        MediaCodecInfo codecInfo = null;

        // Holds every matching encoder except the two skipped names, in the order the platform
        // lists them.
        List<MediaCodecInfo> codecInfos = new ArrayList<>();

        // Both branches filter the same way. API 21 and later list REGULAR_CODECS; older versions
        // walk the codecs by index.
        if (isLollipopOrLater()) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
            for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
                if (mediaCodecInfo.isEncoder()) {

                    final String[] types = mediaCodecInfo.getSupportedTypes();
                    for (int i = 0; i < types.length; i++) {
                        // The match trims and ignores case, so a listed " Video/AVC" matches
                        // "video/avc".
                        if (types[i].trim().equalsIgnoreCase(mimeType)) {

                            String codecInfoName = mediaCodecInfo.getName().trim();
                            Logger.verbose("MediaEncoder", "%s encoder: %s", mimeType, codecInfoName);
                            if (codecInfoName.equalsIgnoreCase("AVCEncoder") ||
                                    codecInfoName.equalsIgnoreCase("OMX.google.h264.encoder")) {
                                Logger.verbose("MediaEncoder", "Ignore: %s", codecInfoName);
                                // Moves on to the codec's next type; since the name is the same,
                                // any later match is skipped as well.
                                continue;
                            }

                            codecInfos.add(mediaCodecInfo);
                        }
                    }
                }
            }
        } else {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int idx = 0; idx < numCodecs; idx++) {

                //  Get the supported codec information at specified index.
                MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(idx);
                Logger.verbose("MediaEncoder", "MediaCodecInfo: %s", mediaCodecInfo.getName());

                //  If current codec is encoder, check supported type.
                if (mediaCodecInfo.isEncoder()) {

                    final String[] types = mediaCodecInfo.getSupportedTypes();
                    for (int i = 0; i < types.length; i++) {
                        if (types[i].trim().equalsIgnoreCase(mimeType)) {

                            String codecInfoName = mediaCodecInfo.getName().trim();
                            Logger.verbose("MediaEncoder", "%s encoder: %s", mimeType, codecInfoName);
                            if (codecInfoName.equalsIgnoreCase("AVCEncoder") ||
                                    codecInfoName.equalsIgnoreCase("OMX.google.h264.encoder")) {
                                Logger.verbose("MediaEncoder", "Ignore: %s", codecInfoName);
                                continue;
                            }

                            codecInfos.add(mediaCodecInfo);
                        }
                    }
                }
            }
        }

        if (codecInfos.isEmpty()) {
            Logger.warn("MediaEncoder", "No %s encoders available!", mimeType);
            return null;
        }

        // Takes the first preferred name in list order. For a list [A, OMX.Exynos.AVC.Encoder],
        // the Exynos entry wins; with neither name present, A is returned.
        for (MediaCodecInfo mediaCodecInfo : codecInfos) {
            String name = mediaCodecInfo.getName().trim();
            if (name.equalsIgnoreCase("OMX.SEC.AVC.Encoder") ||
                    name.equalsIgnoreCase("OMX.Exynos.AVC.Encoder")) {
                codecInfo = mediaCodecInfo;
                break;
            }
        }
        if (codecInfo == null) {
            codecInfo = codecInfos.get(0);
        }

        Logger.verbose("MediaEncoder", "Selected MediaCodec: %s", codecInfo.getName());
        return codecInfo;
    }

    /**
     * select color format available on specific codec and we can use.
     *
     * @throws RuntimeException if no colorFormat is matched
     */
    @SuppressLint("NewApi")
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        int result = 0;
        // On API 18 and later this always returns COLOR_FormatSurface without consulting the
        // codec's list.
        if (isJellyBeanMr2OrLater()) {
            result = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        } else {
            final List<Integer> colorFormats = new ArrayList<>();
            MediaCodecInfo.CodecCapabilities caps;
            caps = codecInfo.getCapabilitiesForType(mimeType);
            int colorFormat;
            for (int i = 0; i < caps.colorFormats.length; i++) {
                colorFormat = caps.colorFormats[i];
                Logger.verbose("MediaEncoder", "CodecCapabilities: %d[0x%x]", colorFormat, colorFormat);
                // A zero entry is replaced, according to the codec name, before the support check,
                // so it can still be chosen.
                if (colorFormat == 0) {
                    colorFormat = getFallbackColorFormat(codecInfo.getName());
                }
                if (isSupportedColorFormat(colorFormat)) {
                    colorFormats.add(colorFormat);
                }
            }
            if (colorFormats.isEmpty()) {
                throw new RuntimeException("[MediaEncoder] No supported color format for " + codecInfo.getName() + " / " + mimeType);
            }
            // With one candidate it is used as is; with several the first wins, after the
            // name-based removal below.
            if (colorFormats.size() == 1) {
                result = colorFormats.get(0);
            } else {
                String codecInfoName = codecInfo.getName().trim();
                if (codecInfoName.equalsIgnoreCase("OMX.Exynos.avc.enc")
                        || codecInfoName.equalsIgnoreCase("OMX.SEC.avc.enc")) {
                    // Integer.valueOf makes this remove(Object), which removes the first equal
                    // value. Passing the bare int would call remove by index instead. Because the
                    // list holds at least two entries here, at least one remains for get(0). For
                    // example, [YUV420Planar, YUV420SemiPlanar] on OMX.SEC.avc.enc yields
                    // YUV420SemiPlanar.
                    colorFormats.remove(Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
                }
                result = colorFormats.get(0);
            }
        }

        return result;
    }

    /**
     * Accepts exactly the 21 formats that createProgram's switch handles. selectColorFormat drops
     * everything else, so any format it returns has a shader path.
     */
    private static boolean isSupportedColorFormat(int colorFormat) {
        switch (colorFormat) {

            case CodecCapabilities.COLOR_FormatYUV411Planar:
            case CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
            case CodecCapabilities.COLOR_FormatYUV420Planar:
            case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                return true;

            case CodecCapabilities.COLOR_Format24bitRGB888:
            case CodecCapabilities.COLOR_Format24bitBGR888:
            case CodecCapabilities.COLOR_Format32bitBGRA8888:
                return true;
            case CodecCapabilities.COLOR_Format32bitARGB8888:
                return true;

            case CodecCapabilities.COLOR_FormatYUV422Planar:
            case CodecCapabilities.COLOR_FormatYUV422PackedPlanar:
            case CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
            case CodecCapabilities.COLOR_FormatYCbYCr:
            case CodecCapabilities.COLOR_FormatYCrYCb:
            case CodecCapabilities.COLOR_FormatCbYCrY:
            case CodecCapabilities.COLOR_FormatCrYCbY:
            case CodecCapabilities.COLOR_FormatYUV444Interleaved:
            case CodecCapabilities.COLOR_FormatYUV422PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses a case-sensitive substring test, so any codec name containing "OMX.TI.DUCATI1" gets the
     * TI packed semi-planar layout and all others get YUV420SemiPlanar.
     */
    private static int getFallbackColorFormat(String codecInfoName) {
        if (codecInfoName.contains("OMX.TI.DUCATI1")) {
            return CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
        } else {
            return CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
    }

    /**
     * True on API level 18 and later.
     */
    private static final boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * True on API level 21 and later.
     */
    private static final boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
