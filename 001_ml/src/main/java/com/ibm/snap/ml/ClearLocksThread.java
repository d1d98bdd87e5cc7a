package com.ibm.snap.ml;

import java.io.File;

class ClearLocksThread extends Thread {
    
    private int id = 0;
    
    ClearLocksThread(int id) {
        this.id = id;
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
