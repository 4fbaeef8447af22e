/*
 * Static bridge between the VR manager and a Unity scene: manager callbacks become
 * UnitySendMessage calls to UNITY_VR_OBJ, mostly carrying space-separated number strings. onStart
 * stores the Unity context, computes the screen's meters per pixel, checks the activity category
 * and starts the manager. onStop stops it with the same stored context and client. All state is
 * static, so one context is shared by every caller, and onStop before onStart passes a null
 * context.
 */
package com.brisato.lib.vr.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.BrisatoVRClient;
import com.brisato.lib.vr.BrisatoVRManager;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.vrconfig.NVRConfig;
import com.unity3d.player.UnityPlayer;

public class BrisatoVRUnityService {
    public static String UNITY_VR_OBJ = "brisato_vr_obj";
    /**
     * Set at the start of onStart, before the category check, so it stays true even if that check
     * throws; the activity reads it to pick the Unity target.
     */
    public static boolean inited = false;
    /**
     * Screen pixel pitch in meters, set by initMetersPerPixel; it stays 0 when the context is not
     * an Activity.
     */
    static float xMetersPerPixel;
    static float yMetersPerPixel;
    private static Context unityContext = null;
    private static BrisatoVRManager manager = new BrisatoVRManager();
    private static BrisatoVRClient client = new BrisatoVRClient() {
        @Override
        public void onVRConfigLoaded(NVRConfig config) {
            if (config == null) {
                return;
            }
            // Twelve values go in one string in this order, each with six decimals. When the
            // config gives no positive physical screen size, the size is derived from pixels: a
            // width of 1440 at 0.0000635 m per pixel gives 0.091440.
            UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRConfigChanged",
                    String.format("%f %f %f %f %f %f %f %f %f %f %f %f",
                            config.getInter_lens_distance(),
                            config.getVertical_distance_to_lens_center(),
                            config.getDistortion_coef_k1(),
                            config.getDistortion_coef_k2(),
                            config.getScreen_to_lens_distance(),
                            config.getBorder_size_meters(),
                            config.getScreen_size_x() > 0 ? config.getScreen_size_x() : config.getScreen_width() * xMetersPerPixel,
                            config.getScreen_size_y() > 0 ? config.getScreen_size_y() : config.getScreen_height() * yMetersPerPixel,
                            config.getLeft_eye_fov_left(),
                            config.getLeft_eye_fov_right(),
                            config.getLeft_eye_fov_top(),
                            config.getLeft_eye_fov_bottom()
                    ));
        }

        @Override
        public void onResetHeadTracker() {
            UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRReset", "");
        }

        @Override
        public void onFPSEnable(boolean b) {
            // The flag travels as the string 1 or 0.
            UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRfpsCollect", String.format("%d", b?1:0));
        }

        @Override
        public void onLowPowerMode(boolean enable) {
            // Unity has no low power message, so the event goes no further.
        }

        @Override
        public String getClientPackageName() {
            // Before onStart there is no context, so an empty name is returned.
            if(unityContext != null) {
                return unityContext.getPackageName();
            }
            return "";
        }
    };


    public static void onStart(Context context) {
        unityContext = context;
        inited = true;
        initMetersPerPixel();
        // The throw comes before the manager starts, but unityContext, inited and the meters per
        // pixel are already set by then.
        if(!NVRUtils.isValidCategory(context)) {
            throw new IllegalArgumentException(
                    "\nTHE CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR" +
                            " is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
        }
        if(context instanceof Activity) {
            NVRUtils.setNVRState((Activity) context);
        }
        manager.onStart(context, client);
        // The state is sent as 1 or 0 only after the manager has been started.
        UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRStateChanged", String.format("%d", NVRUtils.getNVRState(context)?1:0));
    }

    public static void onStop() {
        manager.onStop(unityContext, client);
    }

    static void initMetersPerPixel() {
        WindowManager wm;
        Display display;
        if(unityContext != null && unityContext instanceof Activity) {
            Activity activity = (Activity) unityContext;
            wm = activity.getWindowManager();
            display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            // Where getRealMetrics does not exist, getMetrics is used instead.
            try {
                display.getRealMetrics(outMetrics);
            } catch (NoSuchMethodError e) {
                display.getMetrics(outMetrics);
            }

            float xdpi = outMetrics.xdpi;
            float ydpi = outMetrics.ydpi;
            // One inch is 0.0254 m, so dividing by dots per inch gives meters per pixel; 400 dpi
            // gives 0.0000635.
            xMetersPerPixel =  0.0254f / xdpi;
            yMetersPerPixel =  0.0254f / ydpi;
        }

    }

    public static void setSystemVRMode(int vrmode) {
        Log.d("ccc", "setSystemVRMode : " + vrmode);
        Intent intent = new Intent(BrisatoVRService.ACTION_VR_MODE);
        // Only a mode of exactly 1 turns VR on; every other value sends false.
        intent.putExtra("vr_mode", vrmode == 1);
        // Without a current activity the intent is dropped and nothing is broadcast.
        if(UnityPlayer.currentActivity == null) {
            Log.e("ccc", "setSystemVRMode Error : UnityPlayer.currentActivity is null !!!");
            return;
        }
        UnityPlayer.currentActivity.sendBroadcast(intent);
    }

    public static void log(String tag) {
        Log.d("ccc", "BrisatoVRUnityService.log->"+tag);
    }
}
