/*
 * Installs itself as the process-wide default uncaught-exception handler and turns uncaught
 * Exceptions into a JSON report file before ending the process, optionally relaunching the app
 * first. Errors, and anything caught after stop, are passed to the handler that was the default
 * before. Report writes share ANRWatchCat.mSync with the hang watcher, and ANRWatchCat pushes
 * info, flags and the exit state in through the setters.
 */
package com.tordavan;

import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler mBaseHandler;

    private int mReporters;

    /**
     * Last thread and throwable seen, kept so finish can pass them on to the earlier handler.
     */
    private Thread mLastCaughtBackgroundExceptionThread;
    private Throwable mLastCaughtBackgroundException;

    private int mDepth;
    private int mExit;
    private int mRetry;
    private String mPath;
    private String mVer;
    private int mCtrl;
    private Locale mLoc;
    private volatile boolean mShouldStop = false;
    private boolean mIsExit = false;
    private boolean mPaused = false;
    private boolean mOffline = true;
    private String mInfo;

    public UnhandledExceptionHandler(int reporters, int depth, int exit, int retry, int ctrl, String path, String ver)
    {
        mReporters = reporters;
        mDepth = depth;
        mExit = exit;
        mRetry = retry;
        mPath = path;
        mVer = ver;
        mCtrl = ctrl;

        mLoc = Locale.forLanguageTag("en-US");

        // The previous default is captured before this handler replaces it, so finish can chain to
        // it.
        mBaseHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public synchronized void uncaughtException(Thread thread, Throwable e)
    {
        mLastCaughtBackgroundExceptionThread = thread;
        mLastCaughtBackgroundException = e;
        if (mShouldStop)
        {
            finish();
            return;
        }

        // Only Exception subclasses are reported here and end the process; Errors go to the
        // earlier handler.
        if (e instanceof Exception)
        {
            if (mReporters != 0)
            {
                String report = getReport(thread, e);
                synchronized (ANRWatchCat.mSync)
                {
                    try (PrintWriter out = new PrintWriter(mPath))
                    {
                        out.print(report);
                        out.flush();
                    }
                    catch (Exception e1)
                    {

                    }
                }
            }

            // restartActivity ends the process itself, so the exits below matter only when no
            // relaunch is made.
            if (mExit > 0)
                ANRWatchCat.restartActivity();

            Runtime.getRuntime().exit(0);
            Process.killProcess(Process.myPid());
        }
        else
        {
            finish();
        }
    }

    String getReport(Thread thread, Throwable ue)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);

        String message = ue.getMessage() == null ? "" : ue.getMessage();

        // Same header as the hang report without the ue key; type joins class name and message
        // with a colon, and quotes in the message become backticks first, so an IOException with
        // message a"b gives java.io.IOException:a`b.
        ps.print(String.format(mLoc, "{\"title\":\"JException Report\",\"ver\":\"%s\",\"device\":\"X\"%s%s%s,\"retry\":%d,\"cpu\":\"X\",\"type\":\"%s:%s\",\"info\":\"%s\",\"callstacks\":[",
                mVer,
                mIsExit?",\"onexit\":true":"",
                mPaused?",\"paused\":true":"",
                mOffline?",\"offline\":true":"",
                mRetry,
                ue.getClass().getName(),
                escape(message.replace('\'', '`').replace('"', '`')),
                escape(mInfo)));

        // The single callstacks entry describes the throwing thread, but its frames come from the
        // throwable rather than the thread's current stack.
        ps.print(String.format(mLoc, "{\"name\":\"%s\",\"state\":\"%s\"", thread.getName(), thread.getState()));

        StackTraceElement[] stackTrace = ue.getStackTrace();

        if (stackTrace.length > 0)
        {
            ps.print(",\"callstack\":[");
            // Capped at mDepth frames from the top, as in the hang report.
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

        ps.print("]}");
        return new String(baos.toByteArray());
    }

    static String escape(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < ' ')
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Does nothing until an exception has been recorded.
     */
    void finish()
    {
        if (mLastCaughtBackgroundExceptionThread == null ||
            mLastCaughtBackgroundException == null)
        {
            return;
        }
        mBaseHandler.uncaughtException(mLastCaughtBackgroundExceptionThread, mLastCaughtBackgroundException);
    }

    /**
     * From then on every uncaught throwable skips reporting and goes straight to the earlier
     * handler.
     */
    synchronized void stop()
    {
        mShouldStop = true;
    }

    synchronized void exit()
    {
        mExit = 0;
        mIsExit = true;
    }

    synchronized void setInfo(String info)
    {
        mInfo = info;
    }

    synchronized void setFlags(int flags)
    {
        mPaused = (flags & 2) != 0;
        mOffline = (flags & 4) != 0;
    }
}
