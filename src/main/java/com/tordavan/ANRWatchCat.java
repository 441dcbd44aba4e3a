/*
 * Watches the main looper for hangs, writes JSON hang reports, and exposes static entry points
 * that set up, toggle and feed both the watchdog and the Java exception handler. A single-thread
 * executor runs WatcherThread, which posts a tiny callback to the main thread every interval and
 * waits up to the timeout for it to run. If the callback does not run in time, the watcher writes
 * a report of selected thread stacks to the configured path, logs to Crashlytics and ends the
 * process, optionally relaunching the app first. initAnr must run before enable with bit 1,
 * disable or createANR, which use the instance without a null check.
 */
package com.tordavan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRWatchCat
{
    /**
     * Heartbeat posted to the main looper: run sets mDone under this object's monitor and wakes
     * the watcher waiting on that same monitor, so a true isDone means the main thread reached
     * this post.
     */
    class CallbackThread implements Runnable
    {
        public CallbackThread()
        {

        }

        public synchronized void run()
        {
            mDone = true;
            notifyAll();
        }

        synchronized boolean isDone()
        {
            return mDone;
        }

        private boolean mDone;
    }

    /**
     * Runs on the executor's thread; other threads change its settings only through the
     * synchronized setters, and the report reads them.
     */
    class WatcherThread implements Runnable
    {
        public WatcherThread(Looper looper, int timeout, int interval, int reporters, int depth, int exit, int retry, int ctrl, String path, String ver)
        {
            mHandler = new Handler(looper);
            // Timeout and interval arrive in seconds and are kept in milliseconds for sleep and
            // wait: timeout 5 gives 5000.
            mTimeout = timeout * 1000;
            mInterval = interval * 1000;
            mReporters = reporters;
            mDepth = depth;
            mExit = exit;
            mRetry = retry;
            mCtrl = ctrl;
            mPath = path;
            mVer = ver;

            // A fixed locale keeps number formatting in the JSON independent of the device locale.
            mLoc = Locale.forLanguageTag("en-US");
        }

        @Override
        public void run()
        {
            // Cleared on entry so enable sees the loop as running and resumes it instead of
            // submitting another copy.
            mHasStopped = false;
            while (!Thread.interrupted())
            {
                try
                {
                    try
                    {
                        // Each round first waits out the interval, so the first check comes one
                        // interval after start; an interrupt during this sleep is caught here and
                        // does not end the loop.
                        Thread.sleep(mInterval);
                    }
                    catch (InterruptedException e)
                    {

                    }

                    // A fresh callback per round keeps a late run from an earlier round from
                    // counting for this one.
                    CallbackThread callback = new CallbackThread();
                    // The monitor is taken before posting, so the callback's synchronized run
                    // cannot finish and notify before wait starts; wait releases the monitor while
                    // it sleeps.
                    synchronized (callback)
                    {
                        mHandler.post(callback);
                        // Returns after the callback's notifyAll or after mTimeout milliseconds;
                        // only isDone tells which.
                        callback.wait(mTimeout);

                        if (!callback.isDone())
                        {
                            // With reporters at 0 no file is written, but the process is still
                            // ended below.
                            if (mReporters != 0)
                            {
                                // The native result only decides whether the report carries
                                // "ue":true, which happens when it is positive.
                                int ueCode = uepCall();
                                String report = getReport(mHandler.getLooper().getThread(), "TIMEOUT", ueCode);
                                synchronized (mSync)
                                {
                                    // Opening a PrintWriter on the path replaces any earlier
                                    // report there; write failures are swallowed so the process is
                                    // still ended.
                                    try (PrintWriter out = new PrintWriter(mPath))
                                    {
                                        out.print(report);
                                        out.flush();
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                            }

                            if (!callback.isDone())
                            {
                                String str = "Crashed by ANRWatchCat";

                                FirebaseCrashlytics.getInstance().log(str);
                                FirebaseCrashlytics.getInstance().recordException(new Exception(str));

                                // restartActivity ends the process itself, so the exit calls below
                                // are reached only when mExit is 0 or less.
                                if (mExit > 0)
                                    restartActivity();

                                Runtime.getRuntime().exit(0);
                                Process.killProcess(Process.myPid());
                            }
                        }
                    }

                    // A stop request takes effect only if it still stands after one more second,
                    // so an enable that comes soon after disable keeps this loop alive.
                    if (mShouldStop)
                    {
                        Thread.sleep(1000);
                        if (mShouldStop)
                        {
                            break;
                        }
                    }
                }
                catch (InterruptedException ignored)
                {
                    // An interrupt during wait or the one-second grace sleep ends the loop.
                    break;
                }
            }
            // Marks the loop as finished so the next enable submits the runnable again.
            mHasStopped = true;
        }

        /**
         * Writes a QUIT report with the same layout as a timeout report, then ends the process; a
         * relaunch needs both exit above 0 and the caller's flag.
         */
        public void logQuit(boolean shouldRestart, int ueCode)
        {
            String report = getReport(mHandler.getLooper().getThread(), "QUIT", ueCode);
            synchronized (mSync)
            {
                try (PrintWriter out = new PrintWriter(mPath))
                {
                    out.print(report);
                    out.flush();
                }
                catch (Exception e)
                {

                }
            }

            if (mExit > 0 && shouldRestart)
                restartActivity();

            Runtime.getRuntime().exit(0);
            Process.killProcess(Process.myPid());
        }

        private String getReport(Thread mainThread, String type, int ueCode)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);

            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

            // Optional keys are spliced in as ready-made fragments or empty strings, so a false
            // flag leaves no key at all; a null mInfo comes out as "info":"null".
            ps.print(String.format(mLoc, "{\"title\":\"ANR Report\",\"ver\":\"%s\",\"device\":\"X\"%s%s%s%s,\"retry\":%d,\"cpu\":\"X\",\"type\":\"%s\",\"info\":\"%s\",\"callstacks\":[",
                    mVer,
                    mIsExit?",\"onexit\":true":"",
                    mPaused?",\"paused\":true":"",
                    mOffline?",\"offline\":true":"",
                    ueCode > 0?",\"ue\":true":"",
                    mRetry,
                    type,
                    UnhandledExceptionHandler.escape(mInfo)));

            boolean first = true;
            for (Thread t : traces.keySet())
            {
                // Kept threads are the watched looper thread, threads named main or UnityMain, and
                // any thread in BLOCKED state.
                boolean keep = t == mainThread ||
                        t.getName().equals("main") ||
                        t.getName().equals("UnityMain") ||
                        t.getState() == Thread.State.BLOCKED;

                // Bit 1 of ctrl also keeps any thread with at least one frame from a class in the
                // com.tordavan package.
                if (!keep && (mCtrl & 1) != 0)
                {
                    StackTraceElement[] stackTrace = traces.get(t);
                    for (int i = 0; i < stackTrace.length; ++i)
                    {
                        if (stackTrace[i].getClassName().startsWith("com.tordavan."))
                        {
                            keep = true;
                            break;
                        }
                    }
                }

                if (keep)
                {
                    if (first)
                        first = false;
                    else
                        ps.print(",");

                    ps.print(String.format(mLoc, "{\"name\":\"%s\",\"state\":\"%s\"", t.getName(), t.getState()));

                    StackTraceElement[] stackTrace = traces.get(t);
                    // A thread with no frames gets only name and state, with no callstack key.
                    if (stackTrace.length > 0)
                    {
                        ps.print(",\"callstack\":[");
                        // Frames are capped at mDepth from the top: 40 frames with depth 10 keeps
                        // the 10 innermost, and depth 0 gives an empty array.
                        int depth = stackTrace.length < mDepth ? stackTrace.length : mDepth;
                        for (int i = 0; i < depth; ++i)
                        {
                            if (i != 0)
                                ps.print(",");
                            StackTraceElement st = stackTrace[i];
                            ps.print(String.format(mLoc, "{\"func\":\"%s.%s [%s:%d]\"}",
                                    st.getClassName(), st.getMethodName(), st.getFileName(), st.getLineNumber()));
                        }
                        ps.print("]");
                    }

                    ps.print("}");
                }
            }

            ps.print("]}");
            return new String(baos.toByteArray());
        }

        /**
         * Only requests a stop; the loop notices it at the end of its current round.
         */
        synchronized void stop()
        {
            mShouldStop = true;
        }

        synchronized void resume()
        {
            mShouldStop = false;
        }

        /**
         * After this, reports carry onexit and no longer relaunch the app.
         */
        synchronized void exit()
        {
            mExit = 0;
            mIsExit = true;
        }

        synchronized void setInfo(String info)
        {
            mInfo = info;
        }

        /**
         * Bit 2 sets paused and bit 4 offline; other bits are ignored. Until the first call,
         * offline reads true.
         */
        synchronized void setFlags(int flags)
        {
            mPaused = (flags & 2) != 0;
            mOffline = (flags & 4) != 0;
        }

        synchronized boolean isStopped()
        {
            return mHasStopped;
        }

        private Handler mHandler;
        private boolean mShouldStop = false;
        private boolean mHasStopped = true;
        private int mTimeout;
        private int mInterval;
        private int mReporters;
        private int mDepth;
        private int mExit;
        private int mRetry;
        private int mCtrl;
        private String mPath;
        private String mVer;
        private boolean mIsExit = false;

        private Locale mLoc;
        private boolean mPaused = false;
        private boolean mOffline = true;
        private String mInfo;
    }

    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shared lock that keeps report writes and restarts from the watcher, the Java exception
     * handler and logQuit from overlapping.
     */
    public static Object mSync = new Object();

    private static native int uepCall();

    public final WatcherThread mThread;

    /**
     * Mode kept from the latest enable: bit 1 starts the watcher, bit 2 lets lateInit forward the
     * mode, and bit 8 allows a relaunch from logQuit.
     */
    private static int mMode;

    public static void InvokeProxyCB(ProxyCallback cb)
    {
        cb.cb();
    }

    public ANRWatchCat(Looper looper, int timeout, int interval, int reporters, int depth, int exit, int retry, int ctrl, String path, String ver)
    {
        mThread = new WatcherThread(looper, timeout, interval, reporters, depth, exit, retry, ctrl, path, ver);
    }

    static ANRWatchCat anrInstance;

    /**
     * Only the first call creates the instance, bound to the main looper; later calls are ignored
     * even with other settings.
     */
    public static void initAnr(int timeout, int interval, int reporters, int depth, int exit, int retry, int ctrl, String path, String ver)
    {
        if (anrInstance == null)
        {
            anrInstance = new ANRWatchCat(Looper.getMainLooper(), timeout, interval, reporters, depth, exit, retry, ctrl, path, ver);
        }
    }

    /**
     * Passes -1 to native code on the UI thread; nothing happens when no activity is current.
     */
    public static void initUE()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                anrCall(-1);
            }
        });
    }

    static UnhandledExceptionHandler ueInstance;
    /**
     * Only the first call creates the handler, whose constructor installs it as the default
     * handler for every thread.
     */
    public static void initJUE(int reporters, int depth, int exit, int retry, int ctrl, String path, String ver)
    {
        if (ueInstance == null)
        {
            ueInstance = new UnhandledExceptionHandler(reporters, depth, exit, retry, ctrl, path, ver);
        }
    }

    /**
     * Relaunches the app's launch activity in a fresh task, then ends the process; any failure,
     * including no current activity, is swallowed so the process still ends.
     */
    public static void restartActivity()
    {
        synchronized (mSync)
        {
            try
            {
                Context context = UnityPlayer.currentActivity.getApplicationContext();
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                if (intent != null)
                {
                    ComponentName componentName = intent.getComponent();
                    Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                    startActivity(context, mainIntent);
                }
            }
            catch (Exception e)
            {

            }
        }
        Runtime.getRuntime().exit(0);
        Process.killProcess(Process.myPid());
    }

    /**
     * Without initAnr this does nothing and does not end the process.
     */
    public static void logQuit(int ueCode)
    {
        if (anrInstance != null)
        {
            anrInstance.mThread.logQuit((mMode & 8) != 0, ueCode);
        }
    }

    public static void setInfo(String info)
    {
        if (anrInstance != null)
        {
            anrInstance.mThread.setInfo(info);
        }
        if (ueInstance != null)
        {
            ueInstance.setInfo(info);
        }
    }

    public static void setFlags(int flags)
    {
        if (anrInstance != null)
        {
            anrInstance.mThread.setFlags(flags);
        }
        if (ueInstance != null)
        {
            ueInstance.setFlags(flags);
        }
    }

    /**
     * Holding the watcher's monitor makes the stopped check and the resume a single step with
     * respect to its synchronized stop and isStopped.
     */
    public synchronized static void enable(int mode)
    {
        mMode = mode;

        if ((mode & 1) != 0)
        {
            synchronized (anrInstance.mThread)
            {
                if (anrInstance.mThread.isStopped())
                    anrInstance.mExecutor.execute(anrInstance.mThread);
                else
                    anrInstance.mThread.resume();
            }
        }
    }

    /**
     * Passes -2 to native code, then asks the watcher to stop after its current round.
     */
    public synchronized static void disable()
    {
        anrCall(-2);
        anrInstance.mThread.stop();
    }

    /**
     * With bit 2 of the stored mode set, the whole mode value goes to native code on the UI
     * thread.
     */
    public synchronized static void lateInit()
    {
        if ((mMode & 2) != 0)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    anrCall(mMode);
                }
            });
        }
    }

    public synchronized static void exit()
    {
        if (anrInstance != null)
        {
            anrInstance.mThread.exit();
        }
        if (ueInstance != null)
        {
            ueInstance.exit();
        }
    }

    private static native void anrCall(int mode);

    public static void startActivity(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }

    /**
     * Drops the runnable silently when Unity has no current activity.
     */
    private static void runOnUiThread(Runnable r)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
            activity.runOnUiThread(r);
    }

    /**
     * Hangs the main thread: a background thread takes the instance's monitor and never releases
     * it, and one second later the main thread blocks trying to take it, so the heartbeat stops
     * and the watcher's timeout fires. A null instance makes both runnables throw
     * NullPointerException instead.
     */
    public synchronized static void createANR()
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                synchronized (anrInstance)
                {
                    while (true)
                    {
                        try
                        {
                            Thread.sleep(60000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        t.start();

        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                synchronized (anrInstance)
                {
                    throw new IllegalStateException();
                }
            }
        }, 1000);
    }

    /**
     * Reading index 2 of a one-element array throws ArrayIndexOutOfBoundsException on a new
     * thread, which reaches the default uncaught-exception handler.
     */
    public static void throwBackgroundJavaException()
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                int a[] = new int[1];
                int b = a[2];
            }
        });
        t.start();
    }

    /**
     * Same out-of-bounds read on the UI thread, when an activity is current.
     */
    public static void throwUIThreadJavaException()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int a[] = new int[1];
                int b = a[2];
            }
        });
    }

    public static void throwRuntimeException()
    {
        throw new java.lang.RuntimeException("Uncaught JVM exception");
    }

    /**
     * Throws ArrayIndexOutOfBoundsException in the calling thread.
     */
    public static void throwNativeException()
    {
        int a[] = new int[1];
        int b = a[2];
    }
}
