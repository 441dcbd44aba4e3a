package com.talvavio.spades;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the reporters from ending the test's JVM: it refuses each exit, and keeps its status. */
public class NoExit extends SecurityManager {
    public final List<Integer> exits = new CopyOnWriteArrayList<>();

    /**
     * Everything but exit is allowed, so installing this manager changes nothing else.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkExit(int status) {
        exits.add(status);
        throw new SecurityException("exit " + status);
    }
}
