/*
 * Fetches the update JSON on an AsyncTask worker and, if the fetch works, downloads the APK it
 * names to external storage and installs it. Control runs from onPreExecute, which shows an
 * optional spinner, to doInBackground and getUpdateInfo, then to onPostExecute and parseJson. From
 * there it goes to downLoadAndInstallApk, which runs getFileFromServer and then installApk on a
 * separate thread. Installation uses a silent-installer service if the package manager finds one,
 * and otherwise the system installer. The Activity passed in hosts every dialog and is finished
 * after an install starts, or once the user answers the network dialog. That dialog is raised by a
 * failure at either the fetch or the download stage.
 */
package com.seldator.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectInstallTask extends AsyncTask<Void, Integer, String> {

    /**
     * Created only when mShowProgressDialog is true. Otherwise it stays null, which is why
     * onPostExecute checks it before dismissing.
     */
    private ProgressDialog dialog;
    // sdk的activity
    private Activity mContext;
    
    /// the flag for showing progress dialog
    private boolean mShowProgressDialog;

    /**
     * Package-private, so only code in this package creates the task. As with any AsyncTask, it
     * must be created and executed on the main thread, because onPreExecute builds a dialog there.
     */
    DirectInstallTask(Activity activity, boolean showProgressDialog)  {
        mContext = activity;
        mShowProgressDialog = showProgressDialog;
        Log.v("DirectInstallTask showProgressDialog:", "" + showProgressDialog);
    }

    @Override
    protected void onPreExecute() {
        
        if(mShowProgressDialog == true) {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(Constants.LOAD_UPDATE_INFO_STRING);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        /// only update with show progress dialog
        if(mShowProgressDialog == true) {
            // Each call receives the length of one line published by getUpdateInfo. The call runs
            // on the main thread.
            dialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // result is null when getUpdateInfo caught an exception, in which case the network dialog
        // is already showing. It is empty when the body had no lines. In both cases parsing and
        // download are skipped.
        if (!TextUtils.isEmpty(result)) {
            parseJson(result);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return getUpdateInfo(Constants.UPDATE_JSON_URL);
    }

    /**
     * All three keys must be present for anything to happen. The version code is only logged, so
     * any response that parses leads to a download of the url it gives.
     */
    private void parseJson(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
            String updateMessage = json.getString(Constants.APK_UPDATE_CONTENT);
            String url = json.getString(Constants.APK_DOWNLOAD_URL);
            int versionCode = json.getInt(Constants.APK_VERSION_CODE);

            // Runs on the main thread, since this is reached from onPostExecute.
            // downLoadAndInstallApk shows its dialog here and moves the network and file work onto
            // a new thread.
            downLoadAndInstallApk(mContext, url, mShowProgressDialog);
            
            Log.v(updateMessage, "" + versionCode);
        } catch (JSONException e) {
            Log.e(Constants.TAG, "parse json error");
        }
    }

    /**
     * Returns the whole body as one string, or null if any step throws. readLine strips line
     * breaks, so a body of "{\"a\":" and "1}" on two lines comes back as {"a":1}, which is still
     * valid JSON. It runs on the AsyncTask worker, which is why the failure dialog goes through
     * networkConnectDialog's runOnUiThread.
     */
    public String getUpdateInfo(String path) {
        String result = null;

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        InputStream in = null;
        try {
            Log.d(Constants.TAG, path);
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            if(mShowProgressDialog == true) {
                // getContentLength returns -1 when the server sends no length header.
                dialog.setMax(connection.getContentLength());
            }
            in = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                builder.append(line);
                // publishProgress passes the line's character count to onProgressUpdate on the
                // main thread.
                publishProgress(line.length());
            }
            result = builder.toString();

        } catch (Exception e) {
            // After the dialog is posted, result stays null, so onPostExecute does nothing more.
            networkConnectDialog(mContext);
            Log.e(Constants.TAG, "url Connection error" + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Posts the dialog to the UI thread, so both worker threads can call it. Both buttons end by
     * finishing the activity. The positive button first opens the system settings screen.
     */
    private static void networkConnectDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(Constants.NET_CON_TITLE_STRING);
                builder.setMessage(Constants.NET_CON_MSG_STRING);
                builder.setPositiveButton(Constants.NET_CON_OK_STRING, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);// 进入系统设置界面
                        dialog.dismiss();
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
                builder.setNegativeButton(Constants.NET_CON_CANCEL_STRING, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        /// finish the calling activity
                        activity.finish();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * pd is always created, even when it isn't shown, because getFileFromServer reports progress
     * to it and recovers the Activity from its context. The download and install run on a plain
     * Thread, so this method returns at once. On success the activity is finished after the
     * install has been started.
     */
    protected static void downLoadAndInstallApk(final Activity context, final String downloadUrl, final boolean bShowDialog) {

        final ProgressDialog pd = new ProgressDialog(context);
        if(bShowDialog) {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(Constants.DOWNLOAD_SDK_STRING);
            pd.show();
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    File file = getFileFromServer(downloadUrl, pd);
                    // getFileFromServer returns null in two cases: after a failed download, and
                    // when external storage isn't mounted. In the second case no dialog has been
                    // shown.
                    if (file == null) {
                        // nothing to install: a failed download's dialog has told the user
                        pd.dismiss();
                        return;
                    }
                    // Waits half a second between the file being written and the install being
                    // started.
                    sleep(500);
                    installApk(file, context);
                    if(bShowDialog) {
                        pd.dismiss(); // 结束掉进度条对话框
                    }
                    context.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    // the install failed: the user is told as after a failed download
                    pd.dismiss();
                    // Reached on an interruption of sleep or on an exception thrown while starting
                    // the install.
                    networkConnectDialog(context);
                }
            }
        }.start();

    }

    // 安装apk
    protected static void installApk(File file, Activity context) {
        // 优先使用静默安装服务
        PackageManager manager = context.getPackageManager();

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(Constants.SILENT_INSTALLER_SERVICE_ACTION_NAME);
        // Only the first service that answers the action is used. An empty or null list selects
        // the system-installer branch.
        List<ResolveInfo> infos = manager.queryIntentServices(serviceIntent, 0); // get list of Services that can respond
        ServiceInfo si = null;
        if (infos != null && !infos.isEmpty()) {
            si = infos.get(0).serviceInfo; // get the first one
        }
        boolean isSilentInstallerSupported = (si != null);

        if (isSilentInstallerSupported) {
            Log.v(Constants.TAG, "start silent installer service here");
            Intent intent = new Intent();

            intent.setAction(Constants.SILENT_INSTALLER_SERVICE_ACTION_NAME);
            intent.setClassName(si.packageName, si.name);

            // The silent service is given the fixed path under the external storage root, not the
            // file argument; getFileFromServer writes to that same path. If storage isn't mounted
            // here, only the state is logged and no install starts.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.v(Constants.TAG, Environment.getExternalStorageDirectory() + File.separator + Constants.DOWNLOAD_APP_NAME);
                intent.putExtra("InstallPath",
                        Environment.getExternalStorageDirectory() + File.separator + Constants.DOWNLOAD_APP_NAME);
                context.startService(intent);
            } else {
                Log.v(Constants.TAG, Environment.getExternalStorageState());
            }
        } else {
            // 通过Intent安装APK文件
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Hands the downloaded file to whatever activity handles the APK MIME type, usually
            // the system package installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Streams the response to a fixed file on external storage in 1024-byte reads and returns that
     * file. It returns null when storage isn't mounted or any step throws. The progress maximum is
     * the content length, and progress is the running byte total. For a 2500-byte file the reads
     * give 1024, 1024 and 452 bytes, so the progress steps are 1024, 2048 and 2500.
     */
    public static File getFileFromServer(String path, ProgressDialog pd) {
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            HttpURLConnection conn = null;
            InputStream is = null;
            File file = null;
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            try {
                URL url = new URL(path);

                conn = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set here. Reads have no timeout set in this method.
                conn.setConnectTimeout(5000);
                // 获取到文件的大小
                pd.setMax(conn.getContentLength());

                is = conn.getInputStream();
                file = new File(Environment.getExternalStorageDirectory(), Constants.DOWNLOAD_APP_NAME);

                // 创建目录
                File parent = file.getParentFile();
                // The parent is the storage root itself. A failed mkdirs is only logged; if the
                // directory really is missing, the FileOutputStream below throws and the catch
                // handles it.
                if(!parent.exists()) {
                    if (!parent.mkdirs()) {
                        Log.d("DirectInstall:getFileFromServer", "create directory fail" + parent.getName());
                    }
                }

                fos = new FileOutputStream(file);
                bis = new BufferedInputStream(is);
                byte[] buffer = new byte[1024];
                int len;
                int total = 0;
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    // 获取当前下载量
                    pd.setProgress(total);
                }
            } catch (Exception e) {
                // a partial download is not handed on to be installed
                file = null;
                // ProgressDialog keeps the Activity given to downLoadAndInstallApk wrapped inside
                // its own context. getBaseContext unwraps it so the network dialog can be shown on
                // that Activity.
                networkConnectDialog((Activity) ((ContextWrapper) pd.getContext()).getBaseContext());
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (bis != null) bis.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Disconnecting comes after the streams are closed, so the connection is released
                // only once reading has ended.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return file;
        } else {
            return null;
        }
    }

}
