package com.ibm.snap.ml;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ClearLocksThread extends Thread {
    
    private int id = 0;
    
    // The hook registered for each lock directory in this JVM. Runtime finds a hook by identity,
    // so the cleanup after training must remove the very object that was registered.
    private static final Map<Integer, ClearLocksThread> hooks = new ConcurrentHashMap<>();
    
    ClearLocksThread(int id) {
        this.id = id;
    }

    static void addHook(int id) {
        hooks.computeIfAbsent(id, k -> {
            ClearLocksThread hook = new ClearLocksThread(k);
            Runtime.getRuntime().addShutdownHook(hook);
            return hook;
        });
    }

    static void removeHook(int id) {
        ClearLocksThread hook = hooks.remove(id);
        if (hook != null)
            Runtime.getRuntime().removeShutdownHook(hook);
    }

    public void run() {
        // The root path is derived from the id alone, so threads built with the same id clear and
        // delete the same directory.
        String str_root = "/tmp/" + id;
        
        // Call native method to clear locks
        JniWrapper.clearLocks(str_root);

        // Delete directory
        File root = new File(str_root);
        // The native call runs first so the directory can be removed afterwards; delete() only
        // succeeds on an empty directory and reports failure by returning false, which is ignored
        // here.
        root.delete();
    }
}
