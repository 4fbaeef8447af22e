/*
 * Base for head trackers. Subclasses supply the rotation matrix, head info, reset, start and stop,
 * while this class keeps the lock, active and DTR flags and turns a rotation matrix into Euler
 * angles. lockTracker and unlockTracker work as a pair: locking starts a delayed check that stops
 * the tracker if it is still locked, and unlocking restarts a stopped tracker and always resets
 * it. The Handler is created along with the tracker, so the constructing thread needs a Looper,
 * and the delayed steps run on that thread.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.opengl.Matrix;
import android.os.Handler;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.callbacks.MotionChangedListener;

public abstract class Tracker {
    private float[] currentMatrix = new float[16];
    private float[] eulerBuffer = new float[3];
    MotionChangedListener motionListener;

    boolean locked = false;
    private boolean dtrMode = true;
    protected boolean inactive = false;

    protected HeadInfo headInfo = new HeadInfo();
    protected Handler handler = new Handler();

    protected Tracker(Context context) {
        Matrix.setIdentityM(currentMatrix, 0);
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public abstract float[] getCurrentRotationMatrix(long timeStamp);

    public void startTracker() {
        inactive = false;
        NVRLog.log("Tracker on Resume");
    }

    /**
     * Only marks the tracker inactive; unlockTracker reads this flag to decide whether to call
     * startTracker again.
     */
    public void stopTracker() {
        inactive = true;
        NVRLog.log("Tracker on Pause");
    }

    public abstract void reset();

    public void setEnable(boolean enabled) {

    }

    public abstract void onStart();

    public abstract void onStop();

    public void setMotionChangedListener(MotionChangedListener listener) {
        this.motionListener = listener;
    }

    public void setDTRMode(boolean dtrMode) {
        this.dtrMode = dtrMode;
    }

    public void handleMotionChanged() {
        if (dtrMode) {
            float[] eulerAngles = new float[3];
            float[] rotationMatrix = getCurrentRotationMatrix(0);

            if (headInfo == null) {
                return;
            }
            getEulerAngles(rotationMatrix, eulerAngles, 0);
        }
    }

    /**
     * currentMatrix is set to identity and never changed in this class, so HeadInfo is always
     * handed the identity matrix here.
     */
    public HeadInfo getDefaultHeadInfo() {
        headInfo.updateHeadView(currentMatrix);
        return  headInfo;
    }

    public abstract HeadInfo getHeadInfo(long time);

    public abstract HeadInfo getHeadInfo();

    public void lockTracker() {
        synchronized (this) {
            // Locking again while already locked schedules nothing, so only one stop check runs
            // per lock.
            if(locked) {
                return;
            }
            locked = true;
            // Stop tracking if the tracker is still locked after the delays
            if (handler != null) {
                // Timeline: after 2000 ms, if the tracker is still locked and a motion listener is
                // set, a second check waits 3000 ms more; if it is still locked then, stopTracker
                // is posted about 5 s after locking. Unlocking in between cancels nothing, but it
                // makes the checks skip.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(locked  && motionListener != null) {
                            if (handler != null) {
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if(locked  && handler != null) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    stopTracker();
                                                }
                                            });
                                        }

                                    }
                                }, 3000L);
                            }
                        }

                    }
                }, 2000L);
            }

        }
    }

    public void unlockTracker() {
        synchronized (this) {
            if(!locked) {
                return;
            }
            locked = false;
            if(inactive) {
                startTracker();
            }
            // reset runs on every actual unlock, whether or not the tracker had been stopped.
            reset();
        }
    }

    public void getEulerAngles(float[] rotationMatrix, float[] eulerAngles, int eulerAnglesOffset) {
        // Example: a 3-element array with offset 1 throws, since the three results need indices 1
        // to 3.
        if (eulerAnglesOffset + 3 > eulerAngles.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        } else {
            float yaw;
            float roll;
            float pitch = (float)Math.asin(rotationMatrix[6]);
            // When cos(pitch) falls under 0.01 (pitch within about 0.6 degrees of plus or minus
            // 90), roll and yaw cannot be told apart. Roll is then set to 0, and all of the turn
            // goes into yaw, taken from elements 0 and 1.
            if(Math.sqrt(1.0F - rotationMatrix[6] * rotationMatrix[6]) >= 0.01F) {
                roll = (float) Math.atan2(-rotationMatrix[2], rotationMatrix[10]);
                yaw = (float) Math.atan2(-rotationMatrix[4], rotationMatrix[5]);
            } else {
                roll = 0;
                yaw = (float) Math.atan2(rotationMatrix[1], rotationMatrix[0]);
            }
            // All three angles are written in radians and negated. Example: the identity matrix
            // gives pitch, roll and yaw of 0.
            eulerAngles[eulerAnglesOffset] = -pitch;
            eulerAngles[eulerAnglesOffset + 1] = -roll;
            eulerAngles[eulerAnglesOffset + 2] = -yaw;


        }
    }
}
