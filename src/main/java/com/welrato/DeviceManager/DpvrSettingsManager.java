/*
 * Opens Android system settings screens by sending Settings intent actions from a Context the
 * caller supplies, and writes values into Settings.Global. Each open method builds a new Intent,
 * passes it to Context.startActivity, and prints the stack trace when no activity on the device
 * handles that action, so a missing screen never reaches the caller as that exception. The open
 * methods are instance methods reached through the lazily created object from Instance(), while
 * the two Settings.Global writers are static and need no instance. Apart from that single object,
 * no state is kept between calls.
 */
package com.welrato.DeviceManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class DpvrSettingsManager {
    private static final String TAG = "DpvrManager_settings";
    /**
     * Shared instance, created on the first call to Instance() and then kept in this static field
     * for the life of the class.
     */
    private static DpvrSettingsManager dpvrSettings = null;

    /**
     * Returns the shared instance that the open methods need, e.g.
     * DpvrSettingsManager.Instance().openWifiSettings(context).
     */
    public static DpvrSettingsManager Instance() {
        // The first call builds the object and every later call returns that same object.
        if (null == dpvrSettings) {
            dpvrSettings = new DpvrSettingsManager();
        }
        return dpvrSettings;
    }

    public void openAccountSettings(Context context) {
        // Only ActivityNotFoundException is caught here and in each of the other open methods; any
        // other exception thrown by startActivity goes on to the caller.
        try {
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            // startActivity only hands the request to the system, so this method returns without
            // waiting for the settings screen to open or close.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openAirplaneModeSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openApnSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openApplicationDetail(Context context, String packageName) {
        try {
            // Builds a package: scheme URI from the bare name, e.g. com.example.app becomes
            // package:com.example.app, which tells the details screen which app to show.
            Uri packageURI = Uri.parse("package:"
                    + packageName);
            // The two-argument constructor sets both the action and the data URI, so the package
            // URI travels with the intent.
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    packageURI);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openDevelopmentSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openApplicationsSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openBatterySaverSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openBluetoothSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openDataRoamingSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openDateSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openDisplaySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openDeviceInfoSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openInternalStorageSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openLocaleSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openLocationSourceSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openManageAllAppsSettings(Context context) {
        try {
            // Uses the all-applications action, while openManageAllInstalledAppsSettings below
            // uses ACTION_MANAGE_APPLICATIONS_SETTINGS; the two methods differ only in this
            // action.
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openManageAllInstalledAppsSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openManageDefaultAppsSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openManageWriteSettings(Context context, String packageName) {
        try {
            // Uses the same package: URI form as openApplicationDetail, so the caller passes a
            // plain package name without the scheme and the screen targets that package.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + packageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openNetworkOperatorSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openNightDisplaySettings(Context context) {
        try {
            // The action is given as a literal string rather than a Settings constant; if no
            // activity declares it, the catch below absorbs the ActivityNotFoundException.
            Intent intent = new Intent("android.settings.NIGHT_DISPLAY_SETTINGS");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openSecuritySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openSystemSettings(Context context) {
        try {
            // ACTION_SETTINGS opens the top-level settings screen rather than a specific page.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openRegulatoryInfoSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SHOW_REGULATORY_INFO);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openSoundSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openVPNSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openWebviewSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_WEBVIEW_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openWifiSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static writer into Settings.Global through the context's ContentResolver; with a null
     * context the method does nothing and gives no sign of it.
     */
    public static void putSettingGlobalString(Context context, String key, String value) {
        if (context != null)
        try {
            Settings.Global.putString(context.getContentResolver(), key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer version of putSettingGlobalString with the same null check and catch-all handling;
     * the value is stored through Settings.Global.putInt.
     */
    public static void putSettingGlobalInt(Context context, String key, int value) {
        if (context != null)
            try {
                Settings.Global.putInt(context.getContentResolver(), key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

}
