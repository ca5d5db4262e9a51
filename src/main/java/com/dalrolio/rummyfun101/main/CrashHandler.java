/*
 * Builds crash reports from uncaught exceptions and sends them as a URL-encoded query parameter in
 * an HTTP request to a configurable server. getInstance creates a single shared handler, and init
 * must run first to install it as the default handler and cache the app version and total memory.
 * On a crash, uncaughtException assembles device info, cached values, current available memory and
 * the stack trace. reportServer then sends the report on a new thread and sleeps the crashing
 * thread two seconds before control passes to the previously installed handler.
 */
package com.dalrolio.rummyfun101.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private String _serverUrl = "http://crash-report.example:36000/api/uploadclienterror?content=";
    private Thread.UncaughtExceptionHandler _defaultCaughtHandler;
    private Context _context;
    private String _apkInfo;
    private String _totalMemory;
    private int _userId;
    private static CrashHandler instance;

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context, so that the static instance holds no activity.
        _context = context.getApplicationContext();

        // The previous default is saved before replacing it so the usual crash handling still runs
        // afterward. A second init finds this handler already installed and keeps the first one.
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
            _defaultCaughtHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);

        // Each init resets the user id to 0, so setUserId must be called again after it. The app
        // version and total memory are read once here, while available memory is read at crash
        // time.
        _userId = 0;
        _apkInfo = getApkInfo();
        _totalMemory = getTotalMemory();
    }

    public void setUserId(int userId) {
        _userId = userId;
    }

    public void setServerUrl(String serverUrl) {
        _serverUrl = serverUrl;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d(TAG, "uncaughtException");

        // The report goes out before the previous handler runs. Without a previous handler, the
        // request thread ends the process itself.
        crashUncaughtException(ex);

        if (_defaultCaughtHandler != null) {
            _defaultCaughtHandler.uncaughtException(thread, ex);
        }
    }

    private void crashUncaughtException(Throwable ex) {
        // A null throwable produces no report. Otherwise the report is the system info block, a
        // newline, then the full stack trace.
        if (ex == null) {
            return;
        }

        // crash info
        String crashInfo = "";
        // system info
        crashInfo += getSystemInfo() + "\n";
        // crash info
        crashInfo += getStackTraceInfo(ex);

        reportServer(crashInfo);
    }

    /**
     * Prints the trace, including causes, into an in-memory writer. Any failure yields an empty
     * string.
     */
    private String getStackTraceInfo(Throwable ex) {
        String crashInfo = "";
        try {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);

            crashInfo = writer.toString();

            printWriter.close();

        } catch (Exception e) {
            // error,no info
        }

        return crashInfo;
    }

    /**
     * One "Key:value" pair per line. Time is epoch milliseconds, and only AvailMemory is read
     * fresh for each report.
     */
    private String getSystemInfo() {
        String systemInfo = "";
        systemInfo += "UID:" + _userId + "\n";
        systemInfo += "Time:" + System.currentTimeMillis() + "\n";
        systemInfo += "Brand:" + Build.BRAND + "\n";
        systemInfo += "Model:" + Build.MODEL + "\n";
        systemInfo += "OS:" + Build.VERSION.RELEASE + "\n";
        systemInfo += _apkInfo + "\n";
        systemInfo += "TotalMemory:" + _totalMemory + "\n";
        systemInfo += "AvailMemory:" + getAvailMemory();

        return systemInfo;
    }


    /**
     * Produces "Version:<name>\nversionCode:<code>", writing a null versionName as "null". On an
     * exception it returns an empty string, which leaves a blank line in the report.
     */
    private String getApkInfo() {
        String apkInfo = "";

        try {
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";

                apkInfo = "Version:" + versionName + "\n" + "versionCode:" + versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return apkInfo;
    }

    /**
     * The whole report travels in the query string. Only a 1000 ms connect timeout is set. The
     * crashing thread sleeps 2000 ms without joining the request thread, so the next handler runs
     * after that delay whether or not the request has finished.
     */
    private void reportServer(String crashInfo) {
        try {
            Runnable requestRun = new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(_serverUrl + URLEncoder.encode(crashInfo, "UTF-8"));

                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        conn.setConnectTimeout(1000);

                        int stateCode = conn.getResponseCode();
                        System.out.println("State:"+stateCode);

                        // With no saved default handler to end the process, it is killed once
                        // the server responds; otherwise that handler runs after the wait below.
                        if (_defaultCaughtHandler == null) {
                            Process.killProcess(Process.myPid());
                            System.exit(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            Thread requestThread = new Thread(requestRun);
            requestThread.start();
            Thread.sleep(2000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the first line of /proc/meminfo. For example, "MemTotal:  3882456 kB" splits on
     * whitespace into ["MemTotal:", "3882456", "kB"], and index 1 times 1024 gives 3975634944
     * bytes, formatted as a readable size. An IOException leaves the size at 0.
     */
    private String getTotalMemory() {
        long totalSize = 0;
        try {
            FileReader reader = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(reader, 8192);
            String memData = br.readLine();
            String[] memDataArr = memData.split("\\s+");

            totalSize = Long.parseLong(memDataArr[1]) * 1024;
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Formatter.formatFileSize(_context, totalSize);
    }

    /**
     * Available memory comes from ActivityManager at the moment of the crash and is formatted in
     * the same way as the total.
     */
    private String getAvailMemory() {
        ActivityManager  am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(_context, mi.availMem);
    }

}
