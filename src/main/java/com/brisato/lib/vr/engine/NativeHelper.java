/*
 * Declares native entry points for a render service, together with one Java method, initEnv.
 * initNativeService takes a surface, float config data and an int array, and returns a long. Every
 * other native method here takes a long as its first argument, named pointer. All members are
 * private.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

final class NativeHelper {
    private native void checkEyeState(long pointer, int index);

    private native int doDTR(long pointer);

    private native void enableFPSNative(long pointer, int enable);

    private native void finishDraw(long pointer);

    private native int[] getColorBufferList(long pointer);

    private native String getDAT(long pointer);

    private native void initChecker(long pointer);

    private native void initDTRRendering(long pointer, byte[] buffer);

    /**
     * Makes no native call: the result comes entirely from the static GLRenderer.getDefaultMode.
     */
    private int initEnv() {

        return GLRenderer.getDefaultMode();
    }

    private native void initFBORendering(long pointer);

    private native long initNativeService(Surface surface, float[] data, int[] version);

    private native void onPauseNative(long pointer);

    private native void onResumeNative(long pointer);

    private native int preDraw(long pointer, float[] data);

    private native void setCPUPerformanceLevelNative(long pointer, int level);

    private native void setDTRLevel(long pointer, int level);

    private native void setDTRRenderMode(long pointer, int mode);

    private native void setEnableDistortion(long pointer, int enable);

    private native void setEnablePointNative(long pointer, int enable);

    private native void setGPUPerformanceLevelNative(long pointer, int level);

    private native void setPointZNative(long pointer, float wRem, float azimuth);

    /**
     * Left and right projections are passed as two separate float arrays in a single call.
     */
    private native void setProjection(long pointer, float[] aleft, float[] aright);

    private native void shutdownNativeService(long pointer);

    private native float[] startDTR(long pointer);

    private native int startDrawEye(long pointer, int eye);

    private native void stopDrawEye(long pointer, int eye);

    private native void stopDTR(long pointer);

    private native void swapBuffer(long pointer);

    private native void updateConfig(long pointer, float[] data);

    private native void updateDTRRotation(long pointer, float[] data);

    private native int waitDTR(long pointer);

    private native void waitDTRHSignal(long pointer, long stamp);

    private native void waitDTRSignal(long pointer);

    private native void waitDrawSignal(long pointer);
}
