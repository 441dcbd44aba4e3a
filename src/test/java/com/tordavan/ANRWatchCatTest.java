/*
 * Tests ANRWatchCat's hang and crash reporters, each of which writes a JSON report, may start the
 * game's activity again, and then exits the process. A NoExit security manager turns each exit
 * into a SecurityException and records its status, and a recording default handler catches what
 * the reporters pass on, so the JVM survives. Before each test the reporters are cleared, the
 * report path has no file yet and both handlers are installed; endGame restores the JVM. Reports
 * are read back as JSON, and threads are found in them by name.
 */
package com.tordavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talvavio.spades.Callbacks;
import com.talvavio.spades.NoExit;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ANRWatchCatTest {
    /**
     * Installed as the security manager in startGame; exits is its list of refused exit statuses.
     */
    private final NoExit noExit = new NoExit();
    private final List<Integer> exits = noExit.exits;
    /**
     * Holds what the default handler installed in startGame receives, which is what the reporters
     * pass on to the handler they replaced.
     */
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handlerBefore;
    private File report;

    @Before
    public void startGame() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The static reporter instances are cleared so that each test's init calls create new
        // ones.
        ANRWatchCat.anrInstance = null;
        ANRWatchCat.ueInstance = null;
        report = File.createTempFile("report", ".json");
        // createTempFile followed by delete gives a unique path with no file, so report.exists()
        // shows whether a report has been written.
        report.delete();
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        // The reporters end the process: the test's JVM refuses it, and keeps that they tried
        System.setSecurityManager(noExit);
    }

    @After
    public void endGame() {
        // Removed before the handler is restored, so code running after the test can exit again.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    /**
     * Linear search of the callstacks array by thread name; null when the report leaves that
     * thread out.
     */
    private static JSONObject thread(JSONObject report, String name) throws Exception {
        JSONArray stacks = report.getJSONArray("callstacks");
        for (int i = 0; i < stacks.length(); i++)
            if (stacks.getJSONObject(i).getString("name").equals(name))
                return stacks.getJSONObject(i);
        return null;
    }

    private static Intent restarted() {
        // The next activity start recorded since the last call, or null if there is none; each
        // call consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void awaitExit(int count) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about five seconds, then requires exactly count
        // exits.
        for (int i = 0; i < 500 && exits.size() < count; i++)
            Thread.sleep(10);
        assertEquals(count, exits.size());
    }

    // The thread that createANR starts, once it holds its lock
    private static Thread createAnrThread() throws InterruptedException {
        // Matches a thread in TIMED_WAITING with a frame from an anonymous class of ANRWatchCat,
        // such as ANRWatchCat$1, retrying for about five seconds.
        for (int i = 0; i < 500; i++) {
            for (var entry : Thread.getAllStackTraces().entrySet())
                if (entry.getKey().getState() == Thread.State.TIMED_WAITING && Arrays.stream(entry.getValue())
                        .anyMatch(f -> f.getClassName().matches("com\\.tordavan\\.ANRWatchCat\\$\\d+")))
                    return entry.getKey();
            Thread.sleep(10);
        }
        throw new AssertionError("createANR started no thread");
    }

    @Test
    public void watchdogReportsTheBlockedMainThreadRestartsAndEnds() throws Exception {
        ANRWatchCat.initAnr(1, 1, 1, 3, 1, 2, 1, report.getPath(), "1.4.1");
        ANRWatchCat.setInfo("table 3");
        // Flag 2 alone gives paused without offline in infoFlagsAndExitReachBothReporters, so 4 is
        // what sets offline here.
        ANRWatchCat.setFlags(2 | 4);
        ANRWatchCat.enable(1);
        // The main looper keeps running for 2.5 seconds, so the watchdog gets its answers and
        // writes nothing.
        Callbacks.runMainLooper(2500);
        assertFalse("the main thread answered", report.exists());

        ANRWatchCat.disable();
        // Waits for the watcher thread to stop, still running the looper so its last round is
        // answered.
        while (!ANRWatchCat.anrInstance.mThread.isStopped())
            Callbacks.runMainLooper(10);
        // Nothing answers the main thread now, yet no report appears with the watcher disabled.
        Thread.sleep(2500);
        assertFalse("no one watched", report.exists());

        ANRWatchCat.enable(1);
        ANRWatchCat.createANR();
        // createANR's thread holds the lock that the main thread then waits for; it lets go once the report is out
        Thread holder = createAnrThread();
        // Waits for the reporter's exit, then stops the holder, which frees the lock so the main
        // thread can go on.
        new Thread(() -> {
            try {
                awaitExit(1);
            } catch (InterruptedException | AssertionError ignored) {
            }
            holder.stop();
        }).start();
        // Idling runs what createANR posted, which waits for the lock; the test requires the idle
        // to end in IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));

        JSONObject json = read(report);
        assertEquals("ANR Report", json.getString("title"));
        assertEquals("TIMEOUT", json.getString("type"));
        assertEquals("1.4.1", json.getString("ver"));
        // ver, retry and info come from the initAnr and setInfo calls above, and paused and
        // offline from the flags.
        assertEquals(2, json.getInt("retry"));
        assertEquals("table 3", json.getString("info"));
        assertTrue(json.getBoolean("paused") && json.getBoolean("offline"));
        assertFalse(json.has("onexit") || json.has("ue"));
        JSONObject main = thread(json, Looper.getMainLooper().getThread().getName());
        // The main thread is BLOCKED waiting for the holder's lock, and its stack is kept as three
        // frames.
        assertEquals("BLOCKED", main.getString("state"));
        assertEquals(3, main.getJSONArray("callstack").length());
        assertTrue("ctrl 1 keeps com.tordavan's threads", thread(json, holder.getName()) != null);
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(log -> log.msg.equals("log Crashed by ANRWatchCat")));
        // After the report, the activity is started again and the process exits with status 0.
        assertEquals(UnityPlayerActivity.class.getName(), restarted().getComponent().getClassName());
        assertEquals(List.of(0), exits);
    }

    @Test
    public void quitReportKeepsMainAndBlockedThreadsAndRestartsOnlyWithModeBit8() throws Exception {
        ANRWatchCat.initAnr(5, 1, 1, 50, 1, 0, 0, report.getPath(), "1.4.1");
        Object lock = new Object();
        Thread blocked = new Thread(() -> {
            synchronized (lock) {
            }
        }, "blocked");
        Thread sleeping = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
        }, "sleeping");
        // Holding lock here keeps blocked in BLOCKED while the report is taken, and sleeping waits
        // in TIMED_WAITING.
        synchronized (lock) {
            blocked.start();
            sleeping.start();
            while (blocked.getState() != Thread.State.BLOCKED || sleeping.getState() != Thread.State.TIMED_WAITING)
                Thread.sleep(10);
            ANRWatchCat.enable(8);
            // The report is written before the refused exit; with enable(8) and logQuit(1) it has
            // ue and a restart follows, while with enable(0) and logQuit(0) below it has neither.
            assertThrows(SecurityException.class, () -> ANRWatchCat.logQuit(1));
        }
        // Ends the sleeping thread's five-second wait once the report is done.
        sleeping.interrupt();

        JSONObject json = read(report);
        assertEquals("QUIT", json.getString("type"));
        assertTrue(json.getBoolean("ue"));
        assertTrue(thread(json, Looper.getMainLooper().getThread().getName()) != null);
        assertTrue(thread(json, "blocked") != null);
        assertNull("ctrl 0 keeps no other thread of com.tordavan", thread(json, "sleeping"));
        assertEquals(UnityPlayerActivity.class.getName(), restarted().getComponent().getClassName());

        ANRWatchCat.enable(0);
        assertThrows(SecurityException.class, () -> ANRWatchCat.logQuit(0));
        assertFalse(read(report).has("ue"));
        assertNull(restarted());
        assertEquals(List.of(0, 0), exits);
    }

    @Test
    public void uncaughtExceptionsAreReportedOnAnyThreadAndErrorsHandedOn() throws Exception {
        ANRWatchCat.initJUE(1, 1, 1, 0, 0, report.getPath(), "1.4.1");
        // Thrown on a background thread; the reporter writes the report, restarts the activity and
        // exits.
        ANRWatchCat.throwBackgroundJavaException();
        awaitExit(1);
        JSONObject json = read(report);
        assertEquals("JException Report", json.getString("title"));
        // The type joins the exception's class and its message with a colon.
        assertEquals("java.lang.ArrayIndexOutOfBoundsException:Index 2 out of bounds for length 1", json.getString("type"));
        JSONObject stack = json.getJSONArray("callstacks").getJSONObject(0);
        assertEquals(1, stack.getJSONArray("callstack").length());
        assertEquals(UnityPlayerActivity.class.getName(), restarted().getComponent().getClassName());

        // Called from Unity's thread; Android's main looper hands what it throws to the default handler
        Thread unity = new Thread(ANRWatchCat::throwUIThreadJavaException, "UnityMain");
        unity.start();
        unity.join();
        // The exception escapes idle here; the next assertion hands it to the default handler on
        // the test thread, which reports it and exits.
        ArrayIndexOutOfBoundsException onUiThread = assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> shadowOf(Looper.getMainLooper()).idle());
        assertThrows(SecurityException.class, () -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), onUiThread));
        // The report names the thread passed to the handler, here the test thread.
        assertEquals(Thread.currentThread().getName(),
                read(report).getJSONArray("callstacks").getJSONObject(0).getString("name"));

        report.delete();
        // An Error rather than an Exception: the reporter writes nothing and does not exit, and
        // the Error reaches the handler it replaced.
        AssertionError error = new AssertionError("not an Exception");
        Thread thread = new Thread(() -> {
            throw error;
        });
        thread.start();
        thread.join();
        assertEquals(List.of(error), handedOn);
        assertFalse(report.exists());
        assertEquals(2, exits.size());

        ANRWatchCat.ueInstance.stop();
        thread = new Thread(ANRWatchCat::throwRuntimeException);
        thread.start();
        thread.join();
        assertEquals("once stopped, exceptions go to the handler before", 2, handedOn.size());
        assertFalse(report.exists());
    }

    @Test
    public void infoFlagsAndExitReachBothReporters() throws Exception {
        // A second path, so the two reporters' files can be read separately.
        File jueReport = new File(report.getPath() + ".jue");
        ANRWatchCat.initAnr(5, 1, 1, 8, 1, 0, 0, report.getPath(), "1.4.1");
        ANRWatchCat.initJUE(1, 8, 1, 0, 0, jueReport.getPath(), "1.4.1");
        ANRWatchCat.setInfo("hand \"7\"");
        ANRWatchCat.setFlags(2);
        // exit() comes before both reports, so each carries onexit and no restart follows.
        ANRWatchCat.exit();
        ANRWatchCat.enable(8);
        assertThrows(SecurityException.class, () -> ANRWatchCat.logQuit(0));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("bad \"seat\" 'n'\\\nline 2");
        });
        thread.start();
        thread.join();
        // One exit comes from logQuit and one from the uncaught exception.
        awaitExit(2);

        JSONObject jue = read(jueReport);
        // Double and single quotes in the message become backticks while the backslash and newline
        // are kept, so bad "seat" 'n' reads bad `seat` `n`.
        assertEquals("java.lang.IllegalStateException:bad `seat` `n`\\\nline 2", jue.getString("type"));
        for (JSONObject json : new JSONObject[] {read(report), jue}) {
            // Quotes in the info text are kept as given, carried by JSON escaping.
            assertEquals("hand \"7\"", json.getString("info"));
            assertTrue(json.getBoolean("paused") && json.getBoolean("onexit"));
            assertFalse(json.has("offline"));
        }
        assertNull("exit() ends the restarts", restarted());
    }

    @Test
    public void nativeSideIsCalledOnTheUiThreadAndProxyCallbackRuns() throws Exception {
        ANRWatchCat.enable(2);
        Thread unity = new Thread(() -> {
            // Called from a thread named UnityMain, both post their work to the main looper, which
            // is not idle until idle runs that work.
            ANRWatchCat.initUE();
            ANRWatchCat.lateInit();
        }, "UnityMain");
        unity.start();
        unity.join();
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();

        ANRWatchCat.enable(0);
        ANRWatchCat.lateInit();
        assertTrue("without mode bit 2 lateInit calls nothing", shadowOf(Looper.getMainLooper()).isIdle());

        Callbacks callbacks = new Callbacks(null);
        // InvokeProxyCB calls the callback's cb once with no arguments, recorded as cb.
        ANRWatchCat.InvokeProxyCB(callbacks.as(ProxyCallback.class));
        assertEquals(List.of("cb"), callbacks.calls);
    }
}
