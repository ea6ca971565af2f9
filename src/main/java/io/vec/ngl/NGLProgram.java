/*
 * Builds a linked program from two shader sources, using the pass-through shader for either one
 * that is null. It records everything a draw needs: input images, vertex attributes, 4x4 uniform
 * matrices, viewport and clear color. The setters only store values; render applies them all at
 * once, so anything set between renders takes effect on the next draw. The default quad maps
 * texture coordinates 0 to 1 onto the full clip square, and every GL call needs a context current
 * on the calling thread.
 */
package io.vec.ngl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GLES 2 program that draws its input images on a quad (a_position, a_texcoord; a triangle
 * strip of four vertices) into an image or, for render(null), into the current surface. A null
 * source gives that stage's plain pass-through of sampler_0.
 */
public class NGLProgram {

    private static final String PASS_VERTEX =
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texcoord;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  v_texcoord = a_texcoord;\n" +
            "  gl_Position = a_position;\n" +
            "}\n";
    private static final String PASS_FRAGMENT =
            "precision mediump float;\n" +
            "uniform sampler2D sampler_0;\n" +
            "varying vec2 v_texcoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sampler_0, v_texcoord);\n" +
            "}\n";

    private int program;
    private final List<NGLImage> inputs = new ArrayList<>();
    private final Map<String, FloatBuffer> attributes = new HashMap<>();
    private final Map<String, Integer> attributeSizes = new HashMap<>();
    private final Map<String, float[]> uniformMatrices = new HashMap<>();
    /**
     * All zeros means unset, and render then uses the target's size.
     */
    private final int[] viewport = new int[4];
    /**
     * Opaque black by default; every render clears to this color before drawing.
     */
    private final float[] clearColor = {0f, 0f, 0f, 1f};

    public NGLProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource != null ? vertexSource : PASS_VERTEX);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource != null ? fragmentSource : PASS_FRAGMENT);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Attached shaders can be flagged for deletion at once, and GL frees them together with
        // the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new NGLException("Program link failed: " + log);
        }
        // The corners go in strip order (bottom-left, bottom-right, top-left, top-right), so two
        // triangles cover the square. The texture coordinates follow the same order, so texel
        // (0,0) lands at the bottom-left.
        setAttribute("a_position", new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}, 2);
        setAttribute("a_texcoord", new float[] {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f}, 2);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // The info log is fetched before the shader is deleted, so the exception carries the
        // compiler's reason.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new NGLException("Shader compile failed: " + log);
        }
        return shader;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setAttribute(String name, float[] values, int size) {
        // Four bytes per float in a direct, native-order buffer, as glVertexAttribPointer needs
        // for client-side arrays. size is the number of components per vertex, which is 2 for the
        // quad.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        attributes.put(name, buffer);
        attributeSizes.put(name, size);
    }

    public void setUniformMatrix(String name, float[] matrix) {
        // Cloned, so later changes to the caller's array don't reach the uniform.
        uniformMatrices.put(name, matrix.clone());
    }

    /**
     * Binds image to its sampler on each render; an image already set is not added twice.
     */
    public void setInput(NGLImage image) {
        // Inputs are matched by sampler name. A new image under a name already present replaces
        // the old one, so passing each frame's image keeps one input per sampler instead of
        // growing the list.
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i) == image) {
                return;
            }
            if (inputs.get(i).getSamplerName().equals(image.getSamplerName())) {
                inputs.set(i, image);
                return;
            }
        }
        inputs.add(image);
    }

    public void removeInput(NGLImage image) {
        // Uses equals, which NGLImage doesn't override, so only that same object is removed.
        inputs.remove(image);
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    /**
     * Draws into target, or into the current surface when target is null. A viewport never set
     * takes the target's size.
     */
    public void render(NGLImage target) {
        // Framebuffer 0 is the current EGL surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target != null ? target.getFramebufferId() : 0);
        // A zero width or height counts as unset. With a null target and no viewport set, GL keeps
        // whatever viewport it had last.
        if (viewport[2] > 0 && viewport[3] > 0) {
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        } else if (target != null) {
            GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
        }
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        for (NGLImage input : inputs) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + input.getUnit());
            GLES20.glBindTexture(input.getTarget(), input.getTextureId());
            // Locations are looked up on every draw. A sampler that the shader doesn't declare
            // gets location -1, which glUniform1i ignores, and the same holds for the matrices
            // below.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, input.getSamplerName()), input.getUnit());
        }
        for (Map.Entry<String, float[]> uniform : uniformMatrices.entrySet()) {
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, uniform.getKey()), 1, false,
                    uniform.getValue(), 0);
        }
        List<Integer> enabled = new ArrayList<>();
        for (Map.Entry<String, FloatBuffer> attribute : attributes.entrySet()) {
            int location = GLES20.glGetAttribLocation(program, attribute.getKey());
            // Attributes the shader doesn't declare (location -1) are skipped, so a shader can
            // leave out a_texcoord.
            if (location >= 0) {
                GLES20.glEnableVertexAttribArray(location);
                GLES20.glVertexAttribPointer(location, attributeSizes.get(attribute.getKey()),
                        GLES20.GL_FLOAT, false, 0, attribute.getValue());
                enabled.add(location);
            }
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays are disabled again so they don't stay enabled for another program's draw.
        for (int location : enabled) {
            GLES20.glDisableVertexAttribArray(location);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // The inputs are dropped but not released; the images stay with whoever made them.
        inputs.clear();
    }
}
