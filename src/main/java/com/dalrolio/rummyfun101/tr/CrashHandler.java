/*
 * Installs a process-wide handler for uncaught exceptions that reports each crash to a server
 * before the process ends. init stores the application context, keeps the handler that was
 * installed before it, and reads the app version and total memory once. When a crash arrives,
 * uncaughtException builds a text report: user id, time, device, app version, total and available
 * memory, then the stack trace. reportServer sends it URL-encoded in a GET request on a new thread
 * and waits two seconds. Control then passes to the earlier handler. setUserId and setServerUrl
 * change fields that are read only when a report is built.
 */
package com.dalrolio.rummyfun101.tr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Obtained through getInstance; init must run before any crash, because the report builders read
 * _context, _apkInfo and _totalMemory.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler{

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler _defaultCaughtHandler;
    
    /**
     * Null until init, so getApkInfo, getTotalMemory and getAvailMemory cannot run before it.
     */
    private Context _context;
    
    //用来存储APP和内存信息
    private String _apkInfo;
    /**
     * Read once in init, since the device total does not change while the process runs.
     */
    private String _totalMemory;
    
    /**
     * Written into the report as the "UID:" line; init resets it to 0.
     */
    private int _userId;
    
    /**
     * The report is appended URL-encoded directly after this prefix, so a replacement set through
     * setServerUrl must end where a query value can follow.
     */
    private String _serverUrl = "http://203.0.113.1:36000/api/uploadclienterror?content=";

    private static final String TAG = "CrashHandler";
    
    //CrashHandler实例
    private static CrashHandler instance;
    
    /**
     * Creates the instance on first use; every later call returns the same object.
     */
    public static CrashHandler getInstance() {
        if(instance == null){
            instance = new CrashHandler();
        }
        return instance;
    }
    
    public void init(Context context) {
        // The application context, so that the static instance holds no activity.
        _context = context.getApplicationContext();
        // The previous default must be captured before replacing it, otherwise the chain to the
        // platform handler is lost and the process would not be terminated normally. A second
        // init finds this handler already installed and keeps the one captured first.
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
            _defaultCaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置为默认的处理类
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        // A setUserId call made before init is overwritten here, so the id must be set after init.
        _userId = 0;
        //获取APP和内存相关信息
        _apkInfo = getApkInfo();
        _totalMemory = getTotalMemory();
    }
    
    //设置用户ID
    public void setUserId(int userId) {
        _userId = userId;
    }
    //设置服务器地址
    public void setServerUrl(String url) {
        _serverUrl = url;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        Log.d(TAG, "uncaughtException");
        // Blocks this thread for about two seconds inside reportServer, which gives the upload
        // time to run before the earlier handler ends the process.
        crashUncaughtException(ex);
        
        if (_defaultCaughtHandler != null) {
            _defaultCaughtHandler.uncaughtException(thread, ex);
        }
    }
    
    /**
     * 收集未捕获的异常信息并上报
     */
    private void crashUncaughtException(Throwable ex) 
    {
        // A null throwable produces no report, but the earlier handler is still called.
        if(ex != null)
        {
            String crashInfo = "";
            //添加设备信息
            crashInfo += getSystemInfo() + "\n";
            
            //添加堆栈和异常信息
            crashInfo += getStackTraceInfo(ex);
            
            //向服务器发送信息
            reportServer(crashInfo);
        }
    }

    /**
     * printStackTrace writes the whole trace, causes included, into an in-memory writer. If that
     * fails, an empty string is returned instead of null.
     */
    private String getStackTraceInfo(Throwable ex) {
        String info = null;
        PrintWriter printWriter = null;
        try {
            Writer writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            info = writer.toString();     
            printWriter.close();
        } catch (Exception e) {
            info = "";
        }
        return info;
    }

    /**
     * Each line has the form "Key:value", and Time is milliseconds since the epoch. The last line
     * has no trailing newline; crashUncaughtException adds one before the stack trace.
     */
    private String getSystemInfo() 
    {
        String info = "";
        //设备信息
        info += "UID:" + _userId + "\n";
        info += "Time:" + System.currentTimeMillis() + "\n";
        info += "Brand:" + Build.BRAND + "\n";
        info += "Model:" + Build.MODEL + "\n";
        info += "OS:" + Build.VERSION.RELEASE + "\n";
        
        //APP信息
        info += _apkInfo + "\n";
        
        //内存信息
        info += "TotalMemory:" + _totalMemory + "\n";
        info += "AvailMemory:" + getAvailMemory();
        return info;
    }

    /**
     * Yields "Version:<name>\nversionCode:<code>". A null versionName is written as the text
     * "null", and any failure leaves the result empty.
     */
    private String getApkInfo() 
    {
        String info = "";
        try
        {
            PackageManager pm = _context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if(pi != null)
            {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                info = "Version:"+versionName + "\n"+"versionCode:"+versionCode;
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The request runs on its own thread while the crashing thread sleeps 2000 ms. The sender is
     * not joined, so a request slower than that may be cut off when the earlier handler ends the
     * process.
     */
    private void reportServer(final String crashInfo) {
        try {
            Runnable requestRun = new Runnable() {
                @Override
                public void run() {
                    //编码发送
                    try {
                        // URLEncoder turns spaces into "+" and newlines into "%0A", so the
                        // multi-line report fits into one query value.
                        final URL url = new URL(_serverUrl + URLEncoder.encode(crashInfo, "UTF-8"));
                        HttpURLConnection urlConnection = 
                                (HttpURLConnection) url.openConnection();
                        // Only the connect phase is limited to 1000 ms; getResponseCode is the
                        // call that actually sends the request.
                        urlConnection.setConnectTimeout(1000);
                        //得到返回结果
                        int state = urlConnection.getResponseCode();
                        System.out.println("State:" + state);
                        // With no earlier handler to end the process, it is killed once a
                        // response code arrives; otherwise that handler runs after the wait below.
                        if (_defaultCaughtHandler == null) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }; 
            
            new Thread(requestRun).start();
            // A fixed wait that bounds how long the crash is delayed, whether or not the upload
            // has finished.
            Thread.sleep(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取完整的内存大小
     */
    private String getTotalMemory() {
        // The first line of /proc/meminfo is the MemTotal entry in kB, e.g. "MemTotal:   3882320
        // kB". Splitting on whitespace gives index 1 = "3882320", and times 1024 that is
        // 3975495680 bytes. The 1024L keeps the product in long arithmetic. After an IOException
        // the formatted size is that of 0 bytes. Parse errors are not caught here and propagate
        // out of init.
        long totalSize = 0;
        String memData = "";
        try {
            FileReader reader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(reader, 8192);

            memData = bufferedReader.readLine();//meminfo
            // Get the Number value from the string
            String[] memDataArr = memData.split("\\s+");
            totalSize = Integer.parseInt(memDataArr[1]) * 1024L;
            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return Formatter.formatFileSize(_context, totalSize);
    }

    /**
     * 读取可用的内存大小
     */
    private String getAvailMemory() {
        // Unlike the total, available memory is read when the crash happens, so it reflects the
        // state at that moment.
        ActivityManager am = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // mi.availMem; 当前系统的可用内存
        return Formatter.formatFileSize(_context, mi.availMem);// 将获取的内存大小规格化
    }
}
