/*
 * Owns one GL texture and, depending on its type, either a framebuffer attached to it or a direct
 * buffer that a native writer fills. Programs read it through getTarget, getUnit and
 * getSamplerName, and render into it through getFramebufferId. A render target can be read back
 * with readPixels, either as an RGBA copy or repacked into a YUV 4:2:0 layout. The constructor and
 * every GL method need a context current on the calling thread; release frees the GL names.
 */
package io.vec.ngl;

import android.graphics.PixelFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A GL texture with its size and pixel format. Type 0 is a texture that a program renders into
 * (it has a framebuffer); type 2 is an external OES texture that backs a SurfaceTexture; type 3
 * is a texture whose pixels come from memory (setPixels, or the shared memory a capturer fills and
 * updateTexture uploads). The texture unit is the one a program binds it to.
 */
public class NGLImage {

    private static final int TYPE_RENDER_TARGET = 0;
    private static final int TYPE_EXTERNAL = 2;
    /**
     * Other type numbers get a 2D texture with no storage and no framebuffer until setPixels
     * uploads some.
     */
    private static final int TYPE_MEMORY = 3;
    /** Flag: the texture is filled from shared memory that a native capturer writes. */
    private static final int FLAG_SHARED_MEMORY = 2;

    private final int unit;
    private final int type;
    private final int width;
    private final int height;
    private final int pixelFormat;
    private int textureId;
    private int framebufferId;
    private String samplerName = "sampler_0";
    private long timestamp;
    private ByteBuffer sharedMemory;
    private ByteBuffer readBuffer;

    /**
     * Uses texture unit 0, which suits an image that is a program's only input.
     */
    public NGLImage(int type, int width, int height, int pixelFormat, int flags) {
        this(0, type, width, height, pixelFormat, flags);
    }

    public NGLImage(int unit, int type, int width, int height, int pixelFormat, int flags) {
        this.unit = unit;
        this.type = type;
        this.width = width;
        this.height = height;
        this.pixelFormat = pixelFormat;

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        int target = getTarget();
        GLES20.glBindTexture(target, textureId);
        // Linear filtering with edge clamping also lets non-power-of-two sizes sample in GLES 2,
        // which forbids mipmaps and repeat wrapping for such textures.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (type == TYPE_RENDER_TARGET) {
            // Storage is allocated without data; the first render fills it.
            GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, ids, 0);
            framebufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    target, textureId, 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // The framebuffer is unbound before the status check can throw, so a failure doesn't
            // leave it bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new NGLException("Framebuffer incomplete: " + status);
            }
        } else if (type == TYPE_MEMORY && (flags & FLAG_SHARED_MEMORY) != 0) {
            // Sized with bytesPerPixel: 720x1280 at RGB_565 takes 720*1280*2 = 1843200 bytes.
            sharedMemory = ByteBuffer.allocateDirect(width * height * bytesPerPixel(pixelFormat))
                    .order(ByteOrder.nativeOrder());
        }
    }

    int getTarget() {
        return type == TYPE_EXTERNAL ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
    }

    int getUnit() {
        return unit;
    }

    int getFramebufferId() {
        return framebufferId;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setSamplerName(String samplerName) {
        this.samplerName = samplerName;
    }

    String getSamplerName() {
        return samplerName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * In nanoseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public ByteBuffer getSharedMemory() {
        if (sharedMemory == null) {
            throw new NGLException("Image has no shared memory");
        }
        return sharedMemory;
    }

    /**
     * Uploads width x height pixels of this image's pixel format.
     */
    public void setPixels(ByteBuffer pixels) {
        ((Buffer) pixels).rewind();
        int format = glFormat(pixelFormat);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The buffer was rewound above, so the upload reads from byte 0. glTexImage2D re-specifies
        // the storage on every call, and RGB_565 needs the packed 5-6-5 type with GL_RGB.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                pixelFormat == PixelFormat.RGB_565 ? GLES20.GL_UNSIGNED_SHORT_5_6_5 : GLES20.GL_UNSIGNED_BYTE,
                pixels);
    }

    /**
     * Uploads what the shared memory holds now.
     */
    public void updateTexture() {
        // getSharedMemory throws for an image built without the shared-memory flag.
        setPixels(getSharedMemory());
    }

    /**
     * Reads the rendered pixels and writes them to dst in the codec's colorFormat (19: YUV 4:2:0
     * planar, 21: YUV 4:2:0 semi-planar, else the pixels as they are). The image's channels hold
     * Y, U and V when a YUV layout is asked for (the encoder's programs convert). dst ends with
     * position 0 and limit at the bytes written.
     */
    public void readPixels(ByteBuffer dst, int pixelFormat, int colorFormat) {
        // Made once at width*height*4, the RGBA size that glReadPixels writes, and reused on later
        // reads.
        if (readBuffer == null) {
            readBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        }
        ((Buffer) readBuffer).clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // Reads from the image's own framebuffer, bottom row first, as GL stores it.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        ((Buffer) dst).clear();
        // dst must hold width*height*3/2 bytes for the YUV layouts and width*height*4 otherwise,
        // or the puts throw.
        if (colorFormat == 19 || colorFormat == 21) {
            packYuv420(readBuffer, dst, colorFormat == 21);
        } else {
            ((Buffer) readBuffer).rewind();
            // The whole RGBA copy goes across unchanged, at 4 bytes a pixel.
            dst.put(readBuffer);
        }
        ((Buffer) dst).flip();
    }

    /**
     * Copies the frame into dst as readPixels does.
     */
    public void copyTo(ByteBuffer dst, int pixelFormat, int colorFormat) {
        readPixels(dst, pixelFormat, colorFormat);
    }

    private void packYuv420(ByteBuffer rgba, ByteBuffer dst, boolean semiPlanar) {
        // Halving truncates, so an odd width or height leaves the last column or row out of the
        // chroma planes; 720x1280 gives 360x640 chroma samples.
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        for (int i = 0; i < width * height; i++) {
            // Y is the first channel of each RGBA pixel, written one byte per pixel in row order.
            // Absolute gets leave the position of rgba untouched.
            dst.put(rgba.get(i * 4));
        }
        int uStart = width * height;
        int vStart = uStart + chromaWidth * chromaHeight;
        // Absolute puts don't move dst's position, so it is set by hand at the end to the close of
        // the chroma data: for 720x1280 that is 921600 + 2*230400 = 1382400.
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                // Each chroma sample takes the top-left pixel of its 2x2 block. For x=1, y=1 at a
                // width of 720 that is pixel (2, 2), at byte offset (2*720+2)*4 = 5768.
                int pixel = ((y * 2) * width + x * 2) * 4;
                int chroma = y * chromaWidth + x;
                // Semi-planar interleaves U and V right after the Y plane; planar writes all the U
                // bytes, then all the V bytes starting at vStart.
                if (semiPlanar) {
                    dst.put(uStart + chroma * 2, rgba.get(pixel + 1));
                    dst.put(uStart + chroma * 2 + 1, rgba.get(pixel + 2));
                } else {
                    dst.put(uStart + chroma, rgba.get(pixel + 1));
                    dst.put(vStart + chroma, rgba.get(pixel + 2));
                }
            }
        }
        ((Buffer) dst).position(uStart + chromaWidth * chromaHeight * 2);
    }

    /**
     * Any other format counts as 4 bytes, which matches the RGBA upload that glFormat picks for
     * it.
     */
    private static int bytesPerPixel(int pixelFormat) {
        switch (pixelFormat) {
            case PixelFormat.RGB_888:
                return 3;
            case PixelFormat.RGB_565:
                return 2;
            default:
                return 4;
        }
    }

    private static int glFormat(int pixelFormat) {
        switch (pixelFormat) {
            case PixelFormat.RGB_888:
            case PixelFormat.RGB_565:
                return GLES20.GL_RGB;
            default:
                return GLES20.GL_RGBA;
        }
    }

    /**
     * Zeroing the ids makes a second release do nothing; afterwards getTextureId returns 0.
     */
    public void release() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {framebufferId}, 0);
            framebufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
        sharedMemory = null;
        readBuffer = null;
    }
}
