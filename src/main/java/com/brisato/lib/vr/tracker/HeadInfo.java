/*
 * Holds one 16-float head view matrix in the column-major layout of android.opengl.Matrix and
 * derives pose values from it: translation from elements 12 to 14, basis vectors from the first
 * three columns, and a quaternion and Euler angles from the rotation part. Tracker code feeds the
 * matrix through updateHeadView, which copies into the existing array, or through the
 * updateTrackerInfo methods, which replace the array. Static switches shared by all instances let
 * getHeadViewByTag return one of two fixed matrices in place of the tracked one.
 */
package com.brisato.lib.vr.tracker;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

public class HeadInfo {
    public static final int TAG_DRAW = 0;
    public static final int TAG_DTR = 1;
    public static final int TEST_MODE_A = 1;
    public static final int TEST_MODE_B = 0;
    public static final int TEST_MODE_COLLECT = -1;
    public static final int TEST_MODE_TW = 2;
    /**
     * These fixed rotation-only matrices are returned by reference in test modes, so callers must
     * not write into the result.
     */
    private static float[] modeAView = new float[]{0.60039914f, 0.7207122f, 0.3465472f, 0.0f, -0.79519606f, 0.5839783f, 0.16319516f, 0.0f, -0.08475928f, -0.37355518f, 0.92372745f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    private static float[] modeBView = new float[]{0.7307779f, -0.5251509f, 0.4360966f, 0.0f, 0.47723007f, 0.84983635f, 0.22367318f, 0.0f, -0.4880729f, 0.044662997f, 0.8716594f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    public static boolean TEST = false;
    /**
     * The default is TEST_MODE_TW, but it only matters while TEST is true.
     */
    private static int testMode = TEST_MODE_TW;
    private float[] headView = null;

    public HeadInfo() {
        // Starts as identity; the following updateHeadView copies the array onto itself and may
        // log it in collect mode.
        this.headView = new float[16];
        Matrix.setIdentityM(this.headView, 0);
        updateHeadView(this.headView);
    }

    public HeadInfo(HeadInfo other) {
        // Deep copy, so later updates to either instance do not affect the other.
        this.headView = Arrays.copyOf(other.headView, other.headView.length);
    }

    public static void setEnableTest(boolean isEnable) {
        TEST = isEnable;
    }

    public static void setEnableTestMode(int mode) {
        testMode = mode;
    }

    public void getTranslation(float[] translation, int offset) {
        // Every getter rejects a buffer that cannot hold three floats past offset. A negative
        // offset is not checked and fails on the array access.
        if (offset + 3 > translation.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            translation[i + offset] = this.headView[i + 12];
        }
    }

    public void getRightVector(float[] vector, int offset) {
        if (offset + 3 > vector.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            // The right, up and forward vectors are the first three columns; forward is negated
            // column 2 (elements 8 to 10).
            vector[i + offset] = this.headView[i];
        }
    }

    public void getUpVector(float[] vector, int offset) {
        if (offset + 3 > vector.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            vector[i + offset] = this.headView[i + 4];
        }
    }

    public void getForwardVector(float[] vector, int offset) {
        if (offset + 3 > vector.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        for (int i = 0; i < 3; i++) {
            vector[i + offset] = -this.headView[i + 8];
        }
    }

    // Converts the rotation part of the head view matrix to a quaternion (x, y, z, w).
    public void getQuaternion(float[] quaternion) {
        if (4 > quaternion.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        float x;
        float y;
        float z;
        float w;
        // The branch is chosen from the trace. When the trace is negative, the largest diagonal
        // element picks which component gets s * 0.5, which keeps s away from zero. For the
        // identity matrix the trace is 3, so s = 2, w = 1 and t = 0.25, and the result is (0, 0,
        // 0, 1). Only indices 0 to 3 are written; there is no offset.
        float t = (this.headView[0] + this.headView[5]) + this.headView[10];
        float s;
        if (t >= 0.0f) {
            s = (float) Math.sqrt(t + 1.0f);
            w = s * 0.5f;
            t = 0.5f / s;
            x = (this.headView[9] - this.headView[6]) * t;
            y = (this.headView[2] - this.headView[8]) * t;
            z = (this.headView[4] - this.headView[1]) * t;
        } else if (this.headView[0] > this.headView[5] && this.headView[0] > this.headView[10]) {
            s = (float) Math.sqrt(((this.headView[0] + 1.0f) - this.headView[5]) - this.headView[10]);
            t = 0.5f / s;
            x = s * 0.5f;
            y = (this.headView[4] + this.headView[1]) * t;
            z = (this.headView[2] + this.headView[8]) * t;
            w = (this.headView[9] - this.headView[6]) * t;
        } else if (this.headView[5] > this.headView[10]) {
            s = (float) Math.sqrt(((this.headView[5] + 1.0f) - this.headView[0]) - this.headView[10]);
            t = 0.5f / s;
            x = (this.headView[4] + this.headView[1]) * t;
            y = s * 0.5f;
            z = (this.headView[9] + this.headView[6]) * t;
            w = (this.headView[2] - this.headView[8]) * t;
        } else {
            s = (float) Math.sqrt(((this.headView[10] + 1.0f) - this.headView[0]) - this.headView[5]);
            t = 0.5f / s;
            x = (this.headView[2] + this.headView[8]) * t;
            y = (this.headView[9] + this.headView[6]) * t;
            z = s * 0.5f;
            w = (this.headView[4] - this.headView[1]) * t;
        }
        quaternion[0] = x;
        quaternion[1] = y;
        quaternion[2] = z;
        quaternion[3] = w;
    }

    public void getEulerAngles(float[] eulerAngles, int offset) {
        if (offset + 3 > eulerAngles.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        // If the stored element lies outside [-1, 1], asin gives NaN, the comparison below is
        // false, and the else branch runs.
        float pitch = (float) Math.asin(this.headView[6]);
        float yaw;
        float roll;
        // The test is cos(pitch) against 0.01. Near ±90° pitch, yaw and roll cannot be separated,
        // so yaw is fixed at 0 and roll is taken from the first column. For the identity matrix,
        // all three angles are 0.
        if (Math.sqrt(1.0f - (this.headView[6] * this.headView[6])) >= 0.01f) {
            yaw = (float) Math.atan2(-this.headView[2], this.headView[10]);
            roll = (float) Math.atan2(-this.headView[4], this.headView[5]);
        } else {
            roll = (float) Math.atan2(this.headView[1], this.headView[0]);
            yaw = 0.0f;
        }
        // All three angles are written negated, in order pitch, yaw, roll.
        eulerAngles[offset] = -pitch;
        eulerAngles[offset + 1] = -yaw;
        eulerAngles[offset + 2] = -roll;
    }

    public float[] getHeadView() {
        if (this.headView == null) {
            return null;
        }
        // Returns a copy, so callers cannot change the stored matrix through it.
        return Arrays.copyOf(this.headView, this.headView.length);
    }

    public float[] getHeadViewByTag(int tag) {
        // With TEST off, this returns a copy of the tracked matrix. In mode B or mode A it returns
        // that fixed matrix. TW returns mode A for TAG_DRAW and mode B for any other tag.
        // TEST_MODE_COLLECT and unknown modes return null.
        if (!TEST) {
            return getHeadView();
        }
        if (testMode == TEST_MODE_B) {
            return modeBView;
        }
        if (testMode == TEST_MODE_A) {
            return modeAView;
        }
        if (testMode != TEST_MODE_TW) {
            return null;
        }
        if (tag == TAG_DRAW) {
            return modeAView;
        }
        return modeBView;
    }

    public void updateTrackerInfo(float[] data) {
        // At least 19 floats are required, but only the first 16 are kept; null or shorter input
        // leaves the matrix unchanged.
        if (data != null && data.length >= 19) {
            this.headView = Arrays.copyOfRange(data, 0, 16);
        }
    }

    public void updateHeadView(float[] headViewArray) {
        if (headViewArray != null) {
            // Copies into the existing array. Input longer than 16 throws, and shorter input
            // overwrites only the leading elements.
            System.arraycopy(headViewArray, 0, this.headView, 0, headViewArray.length);
        }
        if (TEST && testMode == TEST_MODE_COLLECT) {
            Log.v("test", "rotation: " + Arrays.toString(this.headView));
        }
    }

    public void updateTrackerInfoM(float[] data) {
        // Same as updateTrackerInfo, but 16 floats are enough.
        if (data != null && data.length >= 16) {
            this.headView = Arrays.copyOfRange(data, 0, 16);
        }
    }

    public void resetIdentity() {
    }
}
