package com.talvavio.spades;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records the callbacks that the plug-ins call, as "name arg arg", in the order they come, from any thread. */
public class Callbacks {
    public final List<String> calls = new ArrayList<>();
    private final String printAs;

    /** printAs: the name under which each call is printed, or null to print nothing */
    public Callbacks(String printAs) {
        this.printAs = printAs;
    }

    /**
     * Object methods go to the recorder itself; every other call returns null, so recorded methods
     * must be void or return an object.
     */
    public <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args)
                call.append(' ').append(arg);
            if (printAs != null)
                System.out.println(printAs + " [" + Thread.currentThread().getName() + "] " + call);
            // Callbacks come from any thread, so every use of calls takes this lock.
            synchronized (calls) {
                calls.add(call.toString());
            }
            return null;
        }));
    }

    /** Runs the main looper, as Android's main thread does, until every expected call has come (five seconds at most). */
    public List<String> await(String... expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (calls) {
                if (calls.containsAll(Arrays.asList(expected)))
                    return new ArrayList<>(calls);
                if (System.currentTimeMillis() > end)
                    fail("expected " + Arrays.toString(expected) + ", got " + calls);
            }
            // Callbacks posted to the main thread only run while the test thread idles its looper.
            runMainLooper(10);
        }
    }

    /** Lets the main thread answer what is posted to it for the given time. */
    public static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs at least once, even for zero milliseconds.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }
}
