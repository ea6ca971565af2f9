package io.vec.util;

import android.opengl.Matrix;

public final class MatrixUtil {

    private MatrixUtil() {
    }

    /**
     * The 4x4 column-major matrix that rotates by degrees about the Z axis.
     */
    public static float[] rotationMatrix(float degrees) {
        float[] matrix = new float[16];
        Matrix.setRotateM(matrix, 0, degrees, 0f, 0f, 1f);
        return matrix;
    }
}
